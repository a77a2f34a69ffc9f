package app.core;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

/** Intent factory */
public class LauncherIntents
{
	/** Strategy instance */
	private static LauncherIntentStrategy strategy;
	
	/* Static initializer */
	static
	{
		// Picked once when the class loads. API 15 and API 11 both end up with the main intent
		// from ComponentLauncher, and older versions get the default strategy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			strategy = new Api15LauncherIntent();
		}
		else
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				strategy = new Api11LauncherIntent();
			}
			else
			{
				strategy = new DefaultLauncherIntent();
			}
	}
	
	/** Create launcher intent
	 * 
	 * @param  component Component to launch
	 *  
	 * @return Launch intent
	 */
	public static Intent createLauncherIntent(ComponentName component)
	{
		// The strategy is already set by the static block, so it is never null here.
		return strategy.createIntent(component);
	}
	
	/** API15+ strategy */
	static class Api15LauncherIntent extends Api11LauncherIntent 
	{			
	}
	
	/** API11+ strategy */
	static class Api11LauncherIntent extends DefaultLauncherIntent 
	{
		@Override
		public Intent createIntent(ComponentName component) 
		{
			// Replaces the launcher category intent that the default strategy builds.
			return ComponentLauncher.createMainIntent(component);
		}
	};	
	
	/** Interface for launch strategies */
	static interface LauncherIntentStrategy
	{
		/** Create launch intent
		 * 
		 * @param component Component to launch
		 * 
		 * @return Intent
		 */
		public Intent createIntent(ComponentName component);
	};

	/** Default strategy  */
	static class DefaultLauncherIntent implements LauncherIntentStrategy 
	{
		/** Create launch intent
		 * 
		 * @param component Component to launch
		 * 
		 * @return Intent
		 */
		@Override
		public Intent createIntent(ComponentName component) 
		{
			// ACTION_MAIN with CATEGORY_LAUNCHER starts the component the way the home screen
			// does.
			Intent intent = new Intent(Intent.ACTION_MAIN);
	        intent.setComponent(component);
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        return intent;
		}
	};
}
