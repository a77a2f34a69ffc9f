package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.MainActivity;

/** Cancel listener for the holder's dialog */
final class CancelDialogListener implements DialogInterface.OnCancelListener
{
	/** Holder */
	private DialogHolder host;
	
	/** Constructor
	 * 
	 * @param holder Holder
	 */
	CancelDialogListener(DialogHolder holder)
	{
		host = holder;
	}

	/** On cancel */
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		// Cancelling the dialog turns the mode off in the same way as confirming it.
		MainActivity.applyOperationMode(host.activity, false, false);
	}
}
