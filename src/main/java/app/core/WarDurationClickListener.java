/*
 * Handles a pick from a duration list: adds the chosen minutes to the current time, stores the
 * result as "war_end", then calls IntentHandler.enable and creates a StabiliseDelayTask on the
 * host activity.
 */
package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.MainActivity;

/** Sets the war end time from the chosen duration and switches to war mode */
final class WarDurationClickListener implements DialogInterface.OnClickListener
{
	/** Host */
	private WarTimerHost host;
	
	/** Constructor
	 * 
	 * @param timerHost Host
	 */
	WarDurationClickListener(WarTimerHost timerHost)
	{
		host = timerHost;
	}
	
	/** Handle timer selection */
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		long now = System.currentTimeMillis();
		// Any index outside 0 to 7 keeps this default of 180 minutes.
		long duration = 180;
		switch (which)
		{
			case 0: duration = 5; break; 
			case 1: duration = 10; break;
			case 2: duration = 15; break;
			case 3: duration = 30; break;
			case 4: duration = 45; break;
			case 5: duration = 60; break;
			case 6: duration = 120; break;
			case 7: duration = 180; break;
		}
		// Minutes become milliseconds; for example, index 2 gives 15 * 60 * 1000 = 900000.
		duration = duration * 60 * 1000;
		SettingsStore settings = MainActivity.getSettings(host.activity);
		now += duration;
		// Commits only when the stored end time differs.
		if (settings.prefs.getLong("war_end", 0) != now)
		{
			settings.prefs.edit().putLong("war_end", now).commit();
		}
		IntentHandler.enable(host.activity, 2, true);
		host.activity.new StabiliseDelayTask(host.activity);
	}
}
