package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.MainActivity;

/** Click listener for the holder's dialog */
final class ConfirmClickListener implements DialogInterface.OnClickListener
{
	/** Holder */
	private DialogHolder host;
	
	/** Constructor
	 * 
	 * @param holder Holder
	 */
	ConfirmClickListener(DialogHolder holder)
	{
		host = holder;
	}
	
	/** On click */
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Confirming the dialog turns the mode off, the same as cancelling it.
		MainActivity.applyOperationMode(host.activity, false, false);
	}
}
