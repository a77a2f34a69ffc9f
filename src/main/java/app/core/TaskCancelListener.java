package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.MainActivity;

/** Cancels the task when the dialog is cancelled */
public final class TaskCancelListener implements DialogInterface.OnCancelListener
{
	/** Task */
	private MainActivity.StabiliseDelayTask task;
	
	/** Constructor
	 * 
	 * @param delayTask Task
	 */
	public TaskCancelListener(MainActivity.StabiliseDelayTask delayTask)
	{
		task = delayTask;
	}
	
	/* (non-Javadoc)
	 * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
	 */
	@Override
	public final void onCancel(DialogInterface dialog) 
	{
		// Passes true, so the running task may be interrupted.
		task.cancel(true);
	}
}
