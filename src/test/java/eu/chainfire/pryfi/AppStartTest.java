/*
 * Checks that the package's launch intent resolves to MainActivity, then builds that activity from
 * the intent. It prints the title and each top-level preference as "title: summary" to standard
 * output. The first preference must show the off state with the original MAC.
 */
package eu.chainfire.pryfi;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import app.core.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The app's start: the launcher opens the main screen, which is printed */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherOpensMainScreen() throws Exception {
		// The constructor's effects are what matter: an emptied device root, the live config
		// written and StoreStandIn bound for the store's billing service.
		new TestDevice(TestDevice.NETWORKS);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("eu.chainfire.pryfi");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		PreferenceScreen screen = main.getPreferenceScreen();
		System.out.println("== " + main.getTitle());
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference pref = screen.getPreference(i);
			// The ": summary" part is printed only when the preference has a summary.
			System.out.println("- " + pref.getTitle() + ((pref.getSummary() != null) ? ": " + pref.getSummary() : ""));
		}
		assertEquals(main.getString(R.string.state_off), screen.getPreference(0).getTitle().toString());
		// The summary shows the original MAC stored at the first start.
		assertEquals("MAC 00:1a:11:00:00:01", screen.getPreference(0).getSummary().toString());
	}
}
