package app.core;

import android.app.AlertDialog;

import eu.chainfire.pryfi.MainActivity;

/** Holds the main screen for a dialog that turns the mode off when confirmed or cancelled */
public final class DialogHolder
{
	/** Host */
	final MainActivity activity;
	
	public DialogHolder(MainActivity anActivity)
	{
		activity = anActivity;
	}
	
	/** Show the dialog
	 * 
	 * @param message Message resource
	 */
	public final void show(int message)
	{
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
			.setOnCancelListener(new CancelDialogListener(this))
			.show();
	}
}
