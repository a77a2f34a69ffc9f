package app.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import eu.chainfire.pryfi.MainActivity;

/** Up navigation */
public final class NavigationHelper
{
	/** Go back to the main screen
	 * 
	 * @param activity Current activity
	 */
	public static void navigateUp(Activity activity)
	{
		Intent intent = LauncherIntents.createLauncherIntent(new ComponentName(activity, MainActivity.class));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
