package app.core;

import eu.chainfire.pryfi.MainActivity;

/** Refreshes the host's MAC manager and schedules the settle delay */ 
final class MainActivityRefreshTask implements Runnable
{
	/** Host */
	private ActivityHolder host;
	
	/** Constructor
	 * 
	 * @param holder Host
	 */
	MainActivityRefreshTask(ActivityHolder holder)
	{
		host = holder;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() 
	{
		// Refreshes first, so the scheduled delay works from the current state.
		MainActivity.getMacManager(host.activity).refresh();
		MainActivity.getMacManager(host.activity).schedule(new WifiSettleDelay(this));
	}
}
