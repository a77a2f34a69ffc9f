package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.MainActivity;

/** Dialog click listener that does nothing */
public final class MainActivityClickListener implements DialogInterface.OnClickListener
{
	/** Host */
	private MainActivity host;
	
	/** Constructor
	 * 
	 * @param activity Host
	 */
	public MainActivityClickListener(MainActivity activity)
	{
		// The host is stored but onClick never reads it, so clicking only lets the dialog dismiss
		// itself as usual.
		host = activity;
	}
	
	/** Click callback, ignored
	 * 
	 * @param dialog Dialog
	 * @param which Which button
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
	}
}
