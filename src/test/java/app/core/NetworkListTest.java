/*
 * Drives the network list screen through Robolectric against a fresh device whose config holds
 * three saved networks. Setup opens the main screen, turns on MAC spoofing while connected,
 * reports "home" as the connected SSID, clicks the networks entry and builds NetworkActivity from
 * the intent that click started. Two helpers read a row's label and tap a row, returning the
 * dialog it opens. The tests check the row labels, that the connected network refuses edits, that
 * removing a network clears it from the list and the stored configs, that the mode items change
 * the row label, and that Up returns to the main screen.
 */
package app.core;

import android.app.AlertDialog;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import eu.chainfire.pryfi.MainActivity;
import eu.chainfire.pryfi.NetworkActivity;
import eu.chainfire.pryfi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The network list, opened from the main screen, on a device with three saved networks */
@RunWith(RobolectricTestRunner.class)
public class NetworkListTest {
	/**
	 * Built anew in each setup, so every test starts from the same three networks, home, work and
	 * cafe, in that order.
	 */
	TestDevice device;
	NetworkActivity list;
	
	@Before
	public void open() throws Exception {
		// Any AsyncTask the screens start then runs its background work inline on the calling
		// thread, so the results are in place once the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		device = new TestDevice(TestDevice.NETWORKS);
		MainActivity main = device.start();
		// commit() writes synchronously, so the setting is stored before the list screen is built.
		MainActivity.getSettings(main).prefs.edit().putBoolean("spoof_mac_while_connected", true).commit();
		WifiInfo info = ShadowWifiInfo.newInstance();
		// Reporting "home" as the current connection is what makes row 0 refuse edits in
		// connectedNetworkRefusesEdits.
		shadowOf(info).setSSID("home");
		shadowOf(device.app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		MainScreenTest.click(main, "networks");
		// getNextStartedActivity returns the intent the click started, so the list is built with
		// that intent's extras.
		list = Robolectric.buildActivity(NetworkActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Runs the work posted to the main thread during setup, so it is done before any test
		// reads the adapter.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	String row(int i) {
		// The adapter item's toString is the label under test, for example "home - random MAC".
		return list.getListAdapter().getItem(i).toString();
	}
	
	AlertDialog tap(int i) {
		shadowOf(list.getListView()).performItemClick(i);
		// Returns the most recently shown dialog, so the caller gets the one this tap opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}
	
	@Test
	public void rowsShowSsidAndMacMode() {
		assertEquals(3, list.getListAdapter().getCount());
		assertEquals("home - random MAC", row(0));
		assertEquals("cafe - random MAC", row(2));
	}
	
	@Test
	public void connectedNetworkRefusesEdits() throws Exception {
		AlertDialog dialog = tap(0);
		assertEquals(list.getString(R.string.network_error_connected), shadowOf(dialog).getMessage().toString());
		assertEquals(3, list.getListAdapter().getCount());
	}
	
	@Test
	public void removeTakesNetworkOutOfListAndConfig() throws Exception {
		// Row 1 is "work", and item 0 of its dialog removes the network; the idle on the next line
		// lets the removal finish.
		shadowOf(tap(1)).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getListAdapter().getCount());
		// The SSID is checked with its quotes because the config stores it in that form, so other
		// text that contains the word cannot match.
		assertFalse(TestDevice.read(TestDevice.CONFIG).contains("\"work\""));
		assertEquals("eu.chainfire.pryfi.ACTION_RELOAD", shadowOf(device.app).getNextStartedService().getAction());
		// Reloads the helper's backup config, so the check that follows sees what was stored and
		// not only the object held before the removal.
		device.service.wifiHelper.loadBackupConfig(true);
		assertNull(device.service.wifiHelper.getBackupConfig().findNetwork("work"));
	}
	
	@Test
	public void originalAndRandomChangeTheModeShown() throws Exception {
		// On cafe's dialog, item 2 switches the row to the original MAC and item 1 switches it
		// back to random.
		shadowOf(tap(2)).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cafe - original MAC", row(2));
		shadowOf(tap(2)).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cafe - random MAC", row(2));
	}
	
	@Test
	public void upReturnsToMainScreen() {
		shadowOf(list).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertTrue(list.isFinishing());
	}
}
