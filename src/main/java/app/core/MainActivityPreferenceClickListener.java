package app.core;

import android.preference.Preference;

import eu.chainfire.pryfi.MainActivity;

/** Preference click listener for the host activity */
public final class MainActivityPreferenceClickListener implements Preference.OnPreferenceClickListener
{
	/** Host */
	private MainActivity host;
	
	/** Constructor
	 * 
	 * @param activity Host
	 */
	public MainActivityPreferenceClickListener(MainActivity activity)
	{
		host = activity;
	}
	
	/** Preference click callback
	 * 
	 * @param preference Clicked preference
	 */
	@Override
	public final boolean onPreferenceClick(Preference preference) 
	{
		// Returning false leaves the default click handling in place.
		MainActivity.launchPurchase(host);
		return false;
	}
}
