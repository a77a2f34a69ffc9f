package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import eu.chainfire.pryfi.BackgroundServiceReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Read and write settings */
public final class SettingsStore 
{
	/** Operation modes */
	public static enum OperationMode
	{
		/** Not running */
		OFF,
		/** Private operation */
		PRIVATE,
		/** War operation */
		WAR
	}
	
	/** MAC modes */
	public static enum MacMode
	{
		/** Use original */
		ORIGINAL,
		/** Random */
		RANDOM
	}
	
	/** Shared preferences */
	public final SharedPreferences prefs;
	
	/** Android context */
	private final Context context;
	
	/** Constructor
	 * 
	 * @param aContext Context
	 */
	public SettingsStore(Context aContext)
	{
		// Keeps the application context so an activity is not held on to.
		context = aContext.getApplicationContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/** Get operation mode
	 * 
	 * @return Operation mode
	 */
	public final OperationMode getOperationMode()
	{
		// Stored values are 0 for OFF, 1 for PRIVATE and 2 for WAR. Any other value reads as OFF.
		switch (prefs.getInt("operation_mode", 0))
		{
			case 0: return OperationMode.OFF;
			case 1: return OperationMode.PRIVATE;
			case 2: return OperationMode.WAR;
		}
		return OperationMode.OFF;
	}
	
	/** Set operation mode
	 * 
	 * @param mode Operation mode
	 */
	public final void setOperationMode(OperationMode mode)
	{
		// Skips the write when the mode is unchanged.
		if (mode != getOperationMode())
		{
			int value = 0;
			// Turns the mode into the stored value that getOperationMode reads back.
			switch (mode)
			{
				case OFF: value = 0; break;
				case PRIVATE: value = 1; break;
				case WAR: value = 2; break;
			}
			prefs.edit().putInt("operation_mode", value).commit();
		}
	}
	
	/** Set backup time
	 * 
	 * @param time Time
	 */
	public final void setBackupLast(long time)
	{
		if (time != prefs.getLong("backup_last", 0))
		{
			prefs.edit().putLong("backup_last", time).commit();
		}
	}
	
	/** Set connected time
	 * 
	 * @param time Time
	 */
	public final void setConnectedLast(long time)
	{
		if (time != prefs.getLong("connected_last", 0))
		{
			prefs.edit().putLong("connected_last", time).commit();
		}
	}
	
	/** Set MAC change allowed
	 * 
	 * @param allowed Allowed
	 */
	public final void setMacChangeAllowed(boolean allowed)
	{
		// A missing key defaults to 1, so it reads as allowed.
		if (allowed != (prefs.getInt("mac_change_allowed", 1) == 1))
		{
			prefs.edit().putInt("mac_change_allowed", (allowed ? 1 : 0)).commit();
		}
	}
	
	/** Set MAC wanted 
	 * 
	 * @param mac MAC
	 */
	public final void setMacWanted(String mac)
	{
		String stored = prefs.getString("mac_wanted", null);
		// A null mac is always written, even when it matches what is stored.
		if ((mac == null) || (stored == null) || (!mac.equals(stored)))
		{
			prefs.edit().putString("mac_wanted", mac).commit();
		}
	}

	/** Get configured MAC mode
	 * 
	 * @param macOriginal Original MAC
	 * 
	 * @return Mode
	 */
	public final MacMode getMacMode(String macOriginal)
	{
		Set<String> macs = prefs.getStringSet("mac_use_original", null);
		// A missing set means every MAC uses the random mode.
		if (macs == null) return MacMode.RANDOM;
		for (String mac : macs)
		{
			if (mac.equals(macOriginal))
			{
				return MacMode.ORIGINAL;
			}
		}
		return MacMode.RANDOM;
	}
	
	/** Get remaining war time
	 * 
	 * @return Minutes
	 */
	public final int getWarRemainingMinutes()
	{
		long now = System.currentTimeMillis();
		long warEnd = prefs.getLong("war_end", 0);
		// Once the end time has passed, or if it was never set and defaults to 0, the result is 0.
		if (now > warEnd) return 0;
		// Rounds up, so 61 seconds left gives 2 minutes.
		return (int)Math.ceil((warEnd - now) / 60000.0);
	}
	
	/** Set desired MAC mode
	 * 
	 * @param mac Original MAC
	 * @param mode Mode
	 */
	public final void setMacOriginal(String mac, MacMode mode)
	{
		Set<String> stored = prefs.getStringSet("mac_use_original", null);
		// The stored set is copied into a list, because the set that getStringSet returns must not
		// be changed.
		ArrayList<String> macs = new ArrayList<String>();
		boolean changed = false;
		if (stored != null)
		{
			for (String item : stored)
			{
				macs.add(item);
			}
		}
		int index = macs.indexOf(mac);
		if (mode == MacMode.ORIGINAL)
		{
			if (index == -1)
			{
				macs.add(mac);
				changed = true;
			}
		}
		else
			if (mode == MacMode.RANDOM)
			{
				if (index != -1)
				{
					macs.remove(index);
					changed = true;
				}
			}
		
		if (changed)
		{
			// Stored as a new set, so the list's order does not matter.
			prefs.edit().putStringSet("mac_use_original", new HashSet<String>(macs)).commit();
		}
	}
	
	/** Load pool allocation from preferences
	 * 
	 * @param pool The allocation
	 */
	public final void loadPool(PoolAllocation pool)
	{
		String[] members = pool.macs;
		for (int i = 0; i < members.length; i++)
		{
			// Clears every slot first, so leftover entries never survive the load.
			members[i] = null;
		}
		Set<String> stored = prefs.getStringSet(String.format(Locale.ENGLISH, "pool_members_%s", pool.label), null);
		String[] storedMembers = new String[0];
		if (stored != null)
		{
			// A set has no fixed order, so which slot a member lands in is not stable.
			storedMembers = stored.toArray(new String[stored.size()]);
		}
		// Extra stored members beyond the array length are dropped.
		for (int i = 0; i < Math.min(storedMembers.length, members.length); i++)
		{
			members[i] = storedMembers[i];
		}
		pool.refreshedAt = prefs.getLong(String.format(Locale.ENGLISH, "pool_alloc_%s", pool.label), 0);
	}
	
	/** Save pool allocation to preferences
	 * 
	 * @param pool The allocation
	 */
	public final void savePool(PoolAllocation pool)
	{
		// Both keys are written in one commit. Duplicate members collapse into one entry in the
		// set.
		prefs.edit().putLong(String.format(Locale.ENGLISH, "pool_alloc_%s", pool.label), pool.refreshedAt).putStringSet(String.format(Locale.ENGLISH, "pool_members_%s", pool.label), new HashSet<String>(Arrays.asList(pool.macs))).commit();
	}
	
	/** Enable or disable the background service receiver
	 * 
	 * @param enabled Enabled
	 */
	public final void setBackgroundReceiverEnabled(boolean enabled)
	{
		// DONT_KILL_APP keeps the app process running while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(
				context, BackgroundServiceReceiver.class), 
				enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : 
					  	  PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}
}
