package app.core;

import android.content.ComponentName;
import android.content.Intent;

/** Launch intents on API 11+ */
final class ComponentLauncher
{
	/** Create the intent that starts a component as the main entry of its task
	 * 
	 * @param component Component
	 * 
	 * @return Intent
	 */
	static Intent createMainIntent(ComponentName component)
	{
		return Intent.makeMainActivity(component);
	}
}
