package app.core;

import android.content.Intent;

/** Passes an intent to the handler */
final class IntentDispatchTask implements Runnable
{
	/** Handler */
	private IntentHandler host;
	
	/** Intent */
	private final Intent intent;
	
	/** Constructor
	 * 
	 * @param handler Host
	 * @param anIntent Intent
	 */
	IntentDispatchTask(IntentHandler handler, Intent anIntent)
	{
		host = handler;
		intent = anIntent;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		// Hands the stored intent to the handler when this task runs.
		IntentHandler.handleIntent(host, intent);
	}
}
