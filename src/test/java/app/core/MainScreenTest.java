/*
 * Drives the launcher screen under Robolectric on a TestDevice built with NETWORKS. The tests
 * cover mode switches made by list clicks, the WAR duration choice, the no-root dialog, opening
 * the network list and buying. Each test starts its screen, clicks entries by key and runs the
 * main looper so posted work happens. device.deliver() is called before each check of the stored
 * mode.
 */
package app.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceScreen;

import eu.chainfire.pryfi.MainActivity;
import eu.chainfire.pryfi.NetworkActivity;
import eu.chainfire.pryfi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, from the launcher */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	TestDevice device;
	
	@Before
	public void device() throws Exception {
		device = new TestDevice(TestDevice.NETWORKS);
	}
	
	/**
	 * Finds the entry's row by key and clicks that row. A key missing from the screen clicks
	 * nothing. The idle afterwards runs all work already posted to the main looper.
	 */
	static void click(MainActivity main, String key) {
		PreferenceScreen screen = main.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			if (key.equals(screen.getPreference(i).getKey())) shadowOf(main.getListView()).performItemClick(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	/**
	 * Relies on the state entry being first; refresh sets its title from the mode.
	 */
	static String state(MainActivity main) {
		return main.getPreferenceScreen().getPreference(0).getTitle().toString();
	}
	
	@Test
	public void privateOnShowsTheWaitAndTheNewState() throws Exception {
		MainActivity main = device.start();
		click(main, "mode_private");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		device.deliver();
		assertEquals(SettingsStore.OperationMode.PRIVATE, MainActivity.getSettings(main).getOperationMode());
		// A second of looper time reaches the refresh that MacManager.schedule posts 1000 ms
		// ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(main.getString(R.string.state_private), state(main));
		
		click(main, "mode_off");
		device.deliver();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(main.getString(R.string.state_off), state(main));
	}
	
	@Test
	public void warOnForAChosenDurationWithACancellableWait() throws Exception {
		MainActivity main = device.start();
		click(main, "mode_war");
		long now = System.currentTimeMillis();
		// Chooses item 0 of war_durations. The stored war_end must land 5 to 6 minutes after now.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		long end = MainActivity.getSettings(main).prefs.getLong("war_end", 0);
		assertTrue(end >= now + 5 * 60000L && end < now + 6 * 60000L);
		
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Cancelling must close the wait dialog without waiting out the 5 s sleep.
		wait.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(wait.isShowing());
		
		device.deliver();
		assertEquals(SettingsStore.OperationMode.WAR, MainActivity.getSettings(main).getOperationMode());
	}
	
	@Test
	public void withoutRootTheDialogTurnsTheModeOffOnConfirmAndCancel() throws Exception {
		// With su_refused created, the screen must open on the error_root dialog.
		new File(TestDevice.ROOT, "su_refused").createNewFile();
		// The first pass cancels and the second confirms. Both must start ACTION_ENABLE with
		// EXTRA_ENABLE 0.
		for (int confirm = 0; confirm < 2; confirm++) {
			MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
			while (shadowOf(device.app).getNextStartedService() != null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.error_root), shadowOf(dialog).getMessage().toString());
			if (confirm == 1) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); else dialog.cancel();
			shadowOf(Looper.getMainLooper()).idle();
			Intent off = shadowOf(device.app).getNextStartedService();
			assertEquals("eu.chainfire.pryfi.ACTION_ENABLE", off.getAction());
			assertEquals(0, off.getIntExtra("eu.chainfire.pryfi.EXTRA_ENABLE", -1));
		}
	}
	
	@Test
	public void networkListOpens() throws Exception {
		MainActivity main = device.start();
		click(main, "networks");
		assertEquals(NetworkActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
	
	@Test
	public void buyingEndsUnpaid() throws Exception {
		MainActivity main = device.start();
		click(main, "buy");
		// With no buy intent, the purchase_none dialog must show and no activity may start.
		assertEquals(main.getString(R.string.purchase_none), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
