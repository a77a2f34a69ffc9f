package app.core;

import android.app.AlertDialog;

import eu.chainfire.pryfi.MainActivity;
import eu.chainfire.pryfi.R;

/** Holds the main screen for the WAR duration dialog */
public final class WarTimerHost
{
	/** Host */
	final MainActivity activity;
	
	public WarTimerHost(MainActivity anActivity)
	{
		activity = anActivity;
	}
	
	/** Ask how long WAR runs; the choice switches it on */
	public final void show()
	{
		new AlertDialog.Builder(activity)
			.setTitle(R.string.war_duration)
			.setItems(R.array.war_durations, new WarDurationClickListener(this))
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
