/*
 * Tests IntentHandler's jobs end to end through TestDevice. Setup builds a fresh device with three
 * networks and opens the main screen, which starts the service; Wi-Fi is then reported as
 * disconnected. Each test switches modes with IntentHandler.enable and calls deliver to hand the
 * resulting starts to the service. It then sends scan or network broadcasts and checks the files
 * under the device root: the live config and wlan0's address. It also checks the preferences, the
 * foreground notification, the wake lock and whether the broadcast receiver is enabled. Modes 0, 1
 * and 2 map to OFF, PRIVATE and WAR, as the asserts show.
 */
package app.core;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import eu.chainfire.pryfi.BackgroundServiceReceiver;
import eu.chainfire.pryfi.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The service's jobs, from the app's start, on the root stand-in */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	TestDevice device;
	SettingsStore settings;
	
	@Before
	public void start() throws Exception {
		device = new TestDevice(TestDevice.NETWORKS);
		MainActivity main = device.start();
		settings = MainActivity.getSettings(main);
		// Tests that need a connection switch to it with wifi(CONNECTED).
		wifi(NetworkInfo.State.DISCONNECTED);
	}
	
	void wifi(NetworkInfo.State state) {
		ConnectivityManager cm = device.app.getSystemService(ConnectivityManager.class);
		// Only CONNECTED maps to the detailed state CONNECTED, and any other state maps to
		// DISCONNECTED; the info is of Wi-Fi type, subtype 0, and marked available.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, state));
	}
	
	void broadcast(String action) {
		device.app.sendBroadcast(new Intent(action));
		// The main looper must run first so receivers handle the broadcast and queue service
		// starts; deliver then hands those starts to the service and waits for its workers.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		device.deliver();
	}
	
	void inRange(String... ssids) {
		WifiManager wm = device.app.getSystemService(WifiManager.class);
		android.net.wifi.ScanResult[] results = new android.net.wifi.ScanResult[ssids.length];
		// Index i is the BSSID's last digit, for example 00:00:00:00:00:01 for the second result,
		// and every result is on 2412 MHz in the 2.4 GHz band.
		for (int i = 0; i < ssids.length; i++) results[i] = ShadowScanResult.newInstance(ssids[i], "00:00:00:00:00:0" + i, "", 0, 2412);
		shadowOf(wm).setScanResults(Arrays.asList(results));
	}
	
	int receiverState() {
		// Returns one of PackageManager's COMPONENT_ENABLED_STATE values.
		return device.app.getPackageManager().getComponentEnabledSetting(new ComponentName(device.app, BackgroundServiceReceiver.class));
	}
	
	@Test
	public void firstStartStoresOriginalMacAndBacksUp() throws Exception {
		assertEquals("00:1a:11:00:00:01", settings.prefs.getString("mac_address_original", null));
		assertNotNull(device.service);
		// The backup made at the first start holds all three networks of NETWORKS.
		assertEquals(3, device.service.wifiHelper.getBackupConfig().networks.size());
	}
	
	@Test
	public void privateEmptiesLiveConfigAndScansPutKnownNetworksBack() throws Exception {
		IntentHandler.enable(device.app, 1, false);
		device.deliver();
		assertEquals(SettingsStore.OperationMode.PRIVATE, settings.getOperationMode());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
		// Private mode leaves no network block in the live config.
		assertFalse(TestDevice.read(TestDevice.CONFIG).contains("network={"));
		
		// no known network in range: a random MAC from the pool
		inRange("elsewhere");
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		String mac = TestDevice.read(TestDevice.ADDRESS);
		assertNotEquals("00:1a:11:00:00:01", mac);
		// Each octet is two lowercase hex digits, and a second digit of 2, 6, a or e means the
		// first octet is locally administered and unicast.
		assertTrue(mac.matches("[0-9a-f][26ae](:[0-9a-f]{2}){5}"));
		assertEquals(mac, settings.prefs.getString("mac_wanted", null));
		
		// a known one in range is put back, with the MAC its mode asks for
		settings.prefs.edit().putBoolean("spoof_mac_while_connected", true).commit();
		// Spoofing while connected is on, but work is set to ORIGINAL, so putting work back
		// restores the original address.
		settings.setMacOriginal("work", SettingsStore.MacMode.ORIGINAL);
		inRange("work", "elsewhere");
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		String live = TestDevice.read(TestDevice.CONFIG);
		assertTrue(live.contains("ssid=\"work\""));
		// Only known networks in range return; home stays out of the live config.
		assertFalse(live.contains("ssid=\"home\""));
		assertEquals("00:1a:11:00:00:01", TestDevice.read(TestDevice.ADDRESS));
	}
	
	@Test
	public void warEmptiesConfigCountsScansAndOffRestores() throws Exception {
		// war_end lies 30 minutes ahead, which yields the "30 minutes left" text checked below.
		settings.prefs.edit().putLong("war_end", System.currentTimeMillis() + 30 * 60000L).commit();
		IntentHandler.enable(device.app, 2, true);
		device.deliver();
		assertEquals(SettingsStore.OperationMode.WAR, settings.getOperationMode());
		assertFalse(TestDevice.read(TestDevice.CONFIG).contains("network={"));
		
		// the scan that follows enters the foreground and changes the MAC
		String before = TestDevice.read(TestDevice.ADDRESS);
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertNotEquals(before, TestDevice.read(TestDevice.ADDRESS));
		assertTrue(device.service.wakeLock.isHeld());
		Notification notification = shadowOf(device.service.notificationManager).getNotification(1);
		// Here the broadcast count reads 2, after entering war mode and handling one scan.
		assertEquals("30 minutes left, 2 broadcasts", shadowOf(notification).getContentText().toString());
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		
		IntentHandler.enable(device.app, 0, false);
		device.deliver();
		assertEquals(SettingsStore.OperationMode.OFF, settings.getOperationMode());
		// Splitting on the block header gives one piece more than there are blocks, so 3 means all
		// three networks are back.
		assertEquals(3, TestDevice.read(TestDevice.CONFIG).split("network=\\{").length - 1);
		assertEquals("00:1a:11:00:00:01", TestDevice.read(TestDevice.ADDRESS));
		assertNull(shadowOf(device.service).getLastForegroundNotification());
		assertFalse(device.service.wakeLock.isHeld());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
	}
	
	@Test
	public void warTimeUpDropsToPrivate() throws Exception {
		// war_end is one second past, so the first scan in war mode finds the time up, switches to
		// private and leaves the foreground.
		settings.prefs.edit().putLong("war_end", System.currentTimeMillis() - 1000L).commit();
		IntentHandler.enable(device.app, 2, true);
		device.deliver();
		assertEquals(SettingsStore.OperationMode.WAR, settings.getOperationMode());
		broadcast(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		assertEquals(SettingsStore.OperationMode.PRIVATE, settings.getOperationMode());
		assertFalse(device.service.foreground);
	}
	
	@Test
	public void networkAddedInSettingsIsImportedAndWarDropsConnection() throws Exception {
		settings.prefs.edit().putLong("war_end", System.currentTimeMillis() + 60000L).commit();
		IntentHandler.enable(device.app, 2, true);
		device.deliver();
		// Writes a network that is not in the backup, as one added in the system settings would
		// be.
		Files.writeString(TestDevice.CONFIG.toPath(), "network={\n\tssid=\"new\"\n\tkey_mgmt=NONE\n}\n");
		wifi(NetworkInfo.State.CONNECTED);
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertNotNull(device.service.wifiHelper.getBackupConfig().findNetwork("new"));
		// The backup grows from three to four networks, and the live config is emptied again.
		assertEquals(4, device.service.wifiHelper.getBackupConfig().networks.size());
		assertFalse(TestDevice.read(TestDevice.CONFIG).contains("network={"));
		assertTrue(settings.prefs.getLong("connected_last", 0) > 0);
	}
	
	@Test
	public void disconnectIsRetriedOnce() throws Exception {
		IntentHandler.enable(device.app, 1, false);
		device.deliver();
		// A value of 1 marks the time; handling the disconnected broadcast leaves it untouched at
		// first.
		settings.setConnectedLast(1L);
		broadcast(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		assertEquals(1L, settings.prefs.getLong("connected_last", 0));
		// Only work posted to the worker with a delay that 200 ms of its clock covers sets the
		// value to 0.
		shadowOf(device.service.workerHandler.getLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0L, settings.prefs.getLong("connected_last", -1));
	}
	
	@Test
	public void bootAndReload() throws Exception {
		settings.prefs.edit().putLong("war_end", System.currentTimeMillis() + 60000L).commit();
		IntentHandler.enable(device.app, 2, true);
		device.deliver();
		int broadcasts = settings.prefs.getInt("war_broadcasts", 0);
		broadcast(Intent.ACTION_BOOT_COMPLETED);
		// The boot broadcast counts as one more war broadcast.
		assertEquals(broadcasts + 1, settings.prefs.getInt("war_broadcasts", 0));
		
		File backup = new File(device.app.getFilesDir(), "wpa_supplicant.conf");
		Files.writeString(backup.toPath(), "network={\n\tssid=\"only\"\n}\n");
		device.service.wifiHelper.getBackupConfig();
		// The reload makes the service load the backup file again, so it now holds only the one
		// network written above.
		device.app.startService(new Intent("eu.chainfire.pryfi.ACTION_RELOAD").setClass(device.app, IntentHandler.class));
		device.deliver();
		assertEquals(1, device.service.wifiHelper.getBackupConfig().networks.size());
	}
	
	@Test
	public void stoppingWaitsForTheIntentBeingHandled() throws Exception {
		IntentHandler.enable(device.app, 1, false);
		Thread worker = device.service.workerHandler.getLooper().getThread();
		// onDestroy runs on its own thread because it blocks until the worker has handled the
		// intent.
		Thread stop = new Thread(device.service::onDestroy);
		// The worker waits for the helper's lock in handleIntent, before the mode is stored
		synchronized (device.service.wifiHelper) {
			device.service.onStartCommand(shadowOf(device.app).getNextStartedService(), 0, 1);
			// Polls up to 1000 times, 10 ms apart, until the worker is blocked on a lock that this
			// thread owns.
			for (int i = 0; i < 1000 && ManagementFactory.getThreadMXBean().getThreadInfo(worker.getId()).getLockOwnerId() != Thread.currentThread().getId(); i++) Thread.sleep(10);
			stop.start();
			// While the monitor is held, stop cannot finish; after release, the worker stores
			// PRIVATE and onDestroy returns.
			stop.join(500);
		}
		stop.join();
		assertEquals(SettingsStore.OperationMode.PRIVATE, settings.getOperationMode());
	}
	
	@Test
	public void withoutRootTheServiceStops() throws Exception {
		// The "su_refused" file makes the root check fail, as the next assert shows.
		new File(TestDevice.ROOT, "su_refused").createNewFile();
		assertFalse(RootCheck.isGranted());
		IntentHandler.enable(device.app, 1, false);
		// Clearing the service makes deliver create a new one, which runs the check at its start.
		device.service = null;
		device.deliver();
		assertTrue(shadowOf(device.service).isStoppedBySelf());
		assertEquals(SettingsStore.OperationMode.OFF, settings.getOperationMode());
	}
}
