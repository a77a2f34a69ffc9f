package app.core;

import eu.chainfire.pryfi.MainActivity;

/** Holds the main screen for its refresh task */
public final class ActivityHolder
{
	/** Host */
	final MainActivity activity;
	
	public ActivityHolder(MainActivity anActivity)
	{
		activity = anActivity;
	}
	
	/** Show the current state and keep refreshing it */
	public final void startRefresh()
	{
		new MainActivityRefreshTask(this).run();
	}
}
