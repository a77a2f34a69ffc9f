/*
 * A started service that keeps the wifi MAC address and the supplicant config in one of three
 * modes (OFF, PRIVATE, WAR) in response to intents. Static helpers start it with an intent.
 * onStartCommand posts an IntentDispatchTask to a private worker thread, and handleIntent does the
 * work there. handleIntent checks root once, manages foreground state and locks for WAR mode,
 * makes periodic backups, and then branches on the action to set the changeMac, rescan and
 * reimport flags. Those flags are acted on at the end in a fixed order. All helpers are created in
 * onCreate and shared across calls through package-private fields.
 */
package app.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;

import eu.chainfire.pryfi.Logger;
import eu.chainfire.pryfi.MainActivity;
import eu.chainfire.pryfi.NetworkActivity;
import eu.chainfire.pryfi.R;

import java.util.ArrayList;
import java.util.List;

public class IntentHandler extends Service {
	NotificationManager notificationManager = null;
	ActivityManager activityManager = null;
	PowerManager powerManager = null;
	WifiManager wifiManager = null;
	PowerManager.WakeLock wakeLock = null;
	WifiManager.WifiLock wifiLock = null;
	Notification notification = null;
	Boolean rootGranted = null;
	boolean foreground = false;
	SettingsStore settings = null;
	WpaSupplicantManager wifiHelper = null;
	MacGenerator macSource = null;
	private HandlerThread workerThread = null;
	Handler workerHandler = null;
	
	/**
	 * A single shared instance, so removeCallbacks can cancel a pending retry before a new one is
	 * posted, keeping at most one queued.
	 */
	ScanRetryRunnable retryTask = new ScanRetryRunnable(this);
	
	public static void launch(MainActivity activity) {
		Intent intent = new Intent(activity, IntentHandler.class);
		intent.setAction(null);
		intent.setComponent(new ComponentName(activity, IntentHandler.class));
		activity.startService(intent);
	}
	
	/**
	 * handleIntent reads enable as 0 for OFF, 1 for PRIVATE and 2 for WAR. The background flag
	 * travels as a 1/0 int extra and is used only when disabling.
	 */
	public static void enable(Context context, int enable, boolean background) {
		Intent intent = new Intent(context, IntentHandler.class);
		intent.setAction("eu.chainfire.pryfi.ACTION_ENABLE");
		intent.putExtra("eu.chainfire.pryfi.EXTRA_ENABLE", enable);
		intent.putExtra("eu.chainfire.pryfi.EXTRA_BKGND", background ? 1 : 0);
		intent.setComponent(new ComponentName(context, IntentHandler.class));
		context.startService(intent);
	}
	
	public static void sendAction(NetworkActivity activity, String action) {
		Intent intent = new Intent(activity, IntentHandler.class);
		intent.setAction(action);
		intent.setComponent(new ComponentName(activity, IntentHandler.class));
		activity.startService(intent);
	}
	
	/**
	 * Forwards any intent, such as a system broadcast, to the service while keeping its action and
	 * extras.
	 */
	public static void deliver(Context context, Intent intent) {
		intent.setComponent(new ComponentName(context, IntentHandler.class));
		context.startService(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onCreate() {
		Logger.clear();
		
		super.onCreate();

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pry-Fi War WakeLock");
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Pry-Fi War WifiLock");

		wifiHelper = new WpaSupplicantManager(this);
		settings = new SettingsStore(this);
		// MacGenerator is built from settings and wifiHelper, so both must be created first.
		macSource = new MacGenerator(settings, wifiHelper);
		
		workerThread = new HandlerThread("Pry-Fi Service");
		workerThread.start();
		// Every posted intent is handled on this thread's looper, one at a time and in order.
		workerHandler = new Handler(workerThread.getLooper());
	}
	
	@Override
	public void onDestroy() {
		Logger.clear();
		// HandlerThread.quit drops messages still queued, so intents not yet handled are
		// discarded; the one being handled, and the helper's running task, finish before the
		// fields they use are nulled.
		workerThread.quit();
		try {
			workerThread.join();
		} catch (InterruptedException e) {
		}
		wifiHelper.stopWorker();
		workerHandler = null;
		workerThread = null;
		macSource = null;
		settings = null;
		wifiHelper = null;
		
		super.onDestroy();
	}
	
	static void handleIntent(IntentHandler service, Intent intent) {
		// rootGranted is a Boolean, so null means not checked yet. The check runs once per service
		// instance, and a refusal stops the service before any other step, for this intent and
		// those already queued behind it.
		if (service.rootGranted == null) {
			service.rootGranted = RootCheck.isGranted();
		}
		if (!service.rootGranted) {
			service.stopSelf();
			return;
		}
		
		// war mode time is up, switch to private mode
		if ((service.settings.getOperationMode() == SettingsStore.OperationMode.WAR) && (service.settings.getWarRemainingMinutes() == 0)) {
			// Sends a new ENABLE intent for PRIVATE mode; the rest of this call still runs in WAR
			// mode until that intent is handled.
			enable(service, 1, true);
		}
		
		if (service.settings.getOperationMode() == SettingsStore.OperationMode.WAR) {
			// Entering WAR mode is done once: start a scan, take the wake and wifi locks (acquire
			// errors are ignored), build the notification with a ticker, and go to the foreground
			// under id 1.
			if (!service.foreground) {
				service.wifiManager.startScan();
				if (!service.foreground) {
					if (!service.wakeLock.isHeld()) {
						try {
							service.wakeLock.acquire();
						} catch (Exception e) {
						}
					}
					if (!service.wifiLock.isHeld()) {
						try {
							service.wifiLock.acquire();
						} catch (Exception e) {
						}
					}
					service.buildNotification(true);
					service.startForeground(1, service.notification);
					service.foreground = true;
				}
			}
		} else if (service.foreground) {
			// Leaving WAR mode reverses the entry steps and clears foreground so they can run
			// again later.
			service.stopForeground(true);
			service.notification = null;
			if (service.wifiLock.isHeld()) {
				try {
					service.wifiLock.release();
				} catch (Exception e) {
				}
			}
			if (service.wakeLock.isHeld()) {
				try {
					service.wakeLock.release();
				} catch (Exception e) {
				}
			}
			service.foreground = false;
		}
		
		// Wifi state is sampled once, before the action handling, and the later decisions use this
		// snapshot.
		boolean wifiEnabled = service.wifiHelper.isWifiEnabled();
		boolean wifiEnabling = service.wifiHelper.isWifiEnabling();
		boolean wifiConnected = service.wifiHelper.isWifiConnected();
		
		// back up the configuration every 12 hours
		long now = System.currentTimeMillis();
		long backupLast = service.settings.prefs.getLong("backup_last", 0L);
		// The backupLast > now test covers a clock that has gone backwards. A stored 0 makes the
		// first call back up immediately.
		if ((now > (43200000L + backupLast)) || (backupLast > now)) {
			service.wifiHelper.makeBackup(true);
			service.settings.setBackupLast(now);
		}
		
		// Filled in by the branches below and acted on together after them.
		boolean changeMac = false;
		boolean rescan = false;
		boolean reimport = false;
		
		// A null intent, a null action, BOOT_COMPLETED and RELOAD all go to the else branch
		// further down.
		if ((intent != null) && (intent.getAction() != null)
				&& !intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
				&& !intent.getAction().equals("eu.chainfire.pryfi.ACTION_RELOAD")) {
			if (intent.getAction().equals("eu.chainfire.pryfi.ACTION_ENABLE")) {
				int enable = intent.getIntExtra("eu.chainfire.pryfi.EXTRA_ENABLE", 0);
				Logger.clear();
				// Disabling restores the saved config and the original MAC, reloads and backs up,
				// restarts wifi, posts DisableTask to the helper's worker and sets mode OFF.
				if (enable == 0) {
					service.wifiHelper.restoreConfig();
					service.settings.setMacWanted(service.settings.prefs.getString("mac_address_original", null));
					service.wifiHelper.setMacAddress(service.settings.prefs.getString("mac_address_original", null), true);
					service.wifiHelper.loadBackupConfig(true);
					service.wifiHelper.makeBackup(true);
					service.wifiHelper.restartWifi(intent.getIntExtra("eu.chainfire.pryfi.EXTRA_BKGND", 0) == 1);
					service.wifiHelper.postToWorker(new DisableTask(service));
					rescan = true;
					service.settings.setOperationMode(SettingsStore.OperationMode.OFF);
				} else if (enable == 1) {
					service.settings.setBackgroundReceiverEnabled(true);
					// The broadcast counter is cleared with a synchronous commit when this mode is
					// entered.
					if (service.settings.getOperationMode() != SettingsStore.OperationMode.PRIVATE) {
						if (service.settings.prefs.getInt("war_broadcasts", 0) != 0) {
							service.settings.prefs.edit().putInt("war_broadcasts", 0).commit();
						}
					}
					service.wifiHelper.prepare();
					if (service.settings.prefs.getBoolean("spoof_mac_while_connected", false)) {
						// The second argument tells setInterfaceMac whether the backup holds any
						// networks.
						service.wifiHelper.setInterfaceMac(service.settings.prefs.getString("mac_address_original", null), service.wifiHelper.getBackupConfig().hasNetworks());
					}
					service.settings.setMacWanted(service.settings.prefs.getString("mac_address_original", null));
					service.wifiHelper.loadBackupConfig(true);
					service.wifiHelper.makeBackup(true);
					service.wifiHelper.restartWifi(true);
					service.wifiHelper.postToWorker(new PrivateEnableTask(service));
					rescan = true;
					service.settings.setOperationMode(SettingsStore.OperationMode.PRIVATE);
				} else if (enable == 2) {
					service.settings.setBackgroundReceiverEnabled(true);
					if (service.settings.getOperationMode() != SettingsStore.OperationMode.WAR) {
						if (service.settings.prefs.getInt("war_broadcasts", 0) != 0) {
							service.settings.prefs.edit().putInt("war_broadcasts", 0).commit();
						}
					}
					service.wifiHelper.prepare();
					if (service.settings.prefs.getBoolean("spoof_mac_while_connected", false)) {
						service.wifiHelper.setInterfaceMac(service.settings.prefs.getString("mac_address_original", null), service.wifiHelper.getBackupConfig().hasNetworks());
					}
					service.settings.setMacWanted(service.settings.prefs.getString("mac_address_original", null));
					service.wifiHelper.loadBackupConfig(true);
					service.wifiHelper.makeBackup(true);
					service.wifiHelper.restartWifi(true);
					// WAR mode also empties the live config through ClearConfigRunnable, which
					// runs on the helper's worker.
					service.wifiHelper.setWar(true);
					service.wifiHelper.postToWorker(new ClearConfigRunnable(service));
					rescan = true;
					service.settings.setOperationMode(SettingsStore.OperationMode.WAR);
				}
				// Recomputed after any enable value; an unknown value leaves the mode unchanged
				// and only refreshes this flag.
				service.settings.setBackgroundReceiverEnabled(service.settings.getOperationMode() != SettingsStore.OperationMode.OFF);
			} else if (!intent.getAction().equals("android.net.wifi.WIFI_STATE_CHANGED")) {
				if (intent.getAction().equals("android.net.wifi.STATE_CHANGE")) {
					NetworkInfo info = service.wifiHelper.getNetworkInfo();
					// On connect, the time is recorded. If a mode is active and networks are
					// saved, the wanted MAC is applied when spoofing is enabled. WAR mode drops
					// the connection at once.
					if ((info != null) && (info.getState() == NetworkInfo.State.CONNECTED)) {
						service.settings.setConnectedLast(System.currentTimeMillis());
						if ((service.settings.getOperationMode() != SettingsStore.OperationMode.OFF) && service.wifiHelper.getBackupConfig().hasNetworks()) {
							String macWanted = service.settings.prefs.getString("mac_wanted", null);
							if ((macWanted != null) && service.settings.prefs.getBoolean("spoof_mac_while_connected", false)) {
								service.wifiHelper.setInterfaceMac(macWanted, true);
							}
						}
						if (service.settings.getOperationMode() == SettingsStore.OperationMode.WAR) {
							service.wifiManager.disconnect();
						}
					}
					if (service.settings.getOperationMode() != SettingsStore.OperationMode.OFF) {
						// When hasNetworkMissingIn returns true for the live file against the backup, the
						// backup is reloaded and saved again, and reimport is flagged.
						if (service.wifiHelper.readConfigFile("/data/misc/wifi/wpa_supplicant.conf").hasNetworkMissingIn(service.wifiHelper.getBackupConfig())) {
							service.wifiHelper.loadBackupConfig(true);
							service.wifiHelper.makeBackup(true);
							reimport = true;
							Logger.clear();
						}
						// A disconnect after a recorded connection without EXTRA_ATTEMPT schedules
						// retryTask 200 ms later, replacing any pending one. With the extra
						// present, a reimport is forced and connected_last is cleared, so the path
						// does not repeat until the next connection.
						if ((info != null) && (service.settings.prefs.getLong("connected_last", 0L) > 0L)
								&& (info.getState() == NetworkInfo.State.DISCONNECTED)) {
							if (!intent.hasExtra("eu.chainfire.pryfi.EXTRA_ATTEMPT")) {
								service.workerHandler.removeCallbacks(service.retryTask);
								service.workerHandler.postDelayed(service.retryTask, 200L);
							} else {
								reimport = true;
								service.settings.setConnectedLast(0L);
								Logger.clear();
							}
						}
					}
				} else if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
					// changeMac requires wifi on or turning on, no connection and a mode other
					// than OFF. Continuous rescans happen only in WAR mode.
					changeMac = (wifiEnabled || wifiEnabling) && !wifiConnected && (service.settings.getOperationMode() != SettingsStore.OperationMode.OFF);
					rescan = wifiEnabled && !wifiConnected && (service.settings.getOperationMode() == SettingsStore.OperationMode.WAR);
					if (service.powerManager.isScreenOn()) {
						try {
							// pick up networks added while the system settings are in the foreground
							List<ActivityManager.RunningTaskInfo> runningTasks = service.activityManager.getRunningTasks(1);
							if ((runningTasks != null)
									&& runningTasks.get(0).baseActivity.getPackageName().equals("com.android.settings")
									&& service.wifiHelper.readConfigFile("/data/misc/wifi/wpa_supplicant.conf").hasNetworkMissingIn(service.wifiHelper.getBackupConfig())) {
								service.wifiHelper.loadBackupConfig(true);
								service.wifiHelper.makeBackup(true);
								reimport = true;
								Logger.clear();
							}
						} catch (Exception e) {
							Logger.exception();
						}
					}
					// In PRIVATE mode, every scan result whose SSID is in the backup marks a known
					// network in range and cancels the MAC change. Results missing from the
					// current config are queued to be added.
					if (wifiEnabled && !wifiConnected && (service.settings.getOperationMode() == SettingsStore.OperationMode.PRIVATE)) {
						ArrayList<SupplicantConfig.NetworkBlock> networksToAdd = new ArrayList<>();
						boolean knownInRange = false;
						service.wifiHelper.loadBackupConfig(true);
						List<ScanResult> scanResults = service.wifiManager.getScanResults();
						if (scanResults != null) {
							for (ScanResult result : scanResults) {
								SupplicantConfig.NetworkBlock network = service.wifiHelper.getBackupConfig().findNetwork(result.SSID);
								if (network != null) {
									knownInRange = true;
									changeMac = false;
									if (service.wifiHelper.getCurrentConfig().findNetwork(result.SSID) == null) {
										networksToAdd.add(network);
									}
								}
							}
						}
						// The original MAC is used unless spoofing is enabled and every queued
						// network is RANDOM. For example, one ORIGINAL network among two keeps the
						// original MAC.
						if (networksToAdd.size() > 0) {
							String mac = service.settings.prefs.getString("mac_address_original", null);
							SettingsStore.MacMode macMode = SettingsStore.MacMode.RANDOM;
							for (SupplicantConfig.NetworkBlock network : networksToAdd) {
								if (service.settings.getMacMode(network.getName()) == SettingsStore.MacMode.ORIGINAL) {
									macMode = SettingsStore.MacMode.ORIGINAL;
								}
							}
							if ((!service.settings.prefs.getBoolean("spoof_mac_while_connected", false) ? SettingsStore.MacMode.ORIGINAL : macMode)
									== SettingsStore.MacMode.RANDOM) {
								mac = service.macSource.getMac(false);
							}
							for (SupplicantConfig.NetworkBlock network : networksToAdd) {
								Logger.clear();
							}
							service.settings.setMacWanted(mac);
							service.wifiHelper.loadBackupConfig(true);
							if (service.settings.prefs.getBoolean("spoof_mac_while_connected", false)) {
								service.wifiHelper.setInterfaceMac(mac, service.wifiHelper.getBackupConfig().hasNetworks());
							}
							// Adding the networks runs on the helper's worker; a rescan follows so
							// they can be joined.
							service.wifiHelper.postToWorker(new ApplyNetworksTask(service, networksToAdd));
							rescan = true;
						} else {
							// Stored here and checked again before any MAC change at the end, so
							// no change happens while a known network is in range.
							service.settings.setMacChangeAllowed(!knownInRange);
							changeMac = !knownInRange;
						}
					} else {
						// Outside the idle PRIVATE case, MAC changes are always allowed.
						service.settings.setMacChangeAllowed(true);
					}
				}
			}
		} else {
			// Default, boot and reload intents rescan only when wifi is on or turning on, not
			// connected, and a mode is active.
			rescan = (wifiEnabled || wifiEnabling) && !wifiConnected && (service.settings.getOperationMode() != SettingsStore.OperationMode.OFF);
			if ((intent != null) && (intent.getAction() != null)
					&& intent.getAction().equals("eu.chainfire.pryfi.ACTION_RELOAD")) {
				service.wifiHelper.loadBackupConfig(true);
			}
		}
		
		if (reimport) {
			service.wifiHelper.loadCurrentConfig(true);
			// A reimport goes ahead only if the freshly loaded current config has at least one
			// network.
			reimport = (service.wifiHelper.getCurrentConfig().networks.size() > 0);
		}
		
		if (reimport) {
			service.wifiHelper.postToWorker(new ImportNetworksTask(service));
			rescan = true;
		}
		
		// mac_change_allowed defaults to 1, so MAC changes are allowed until the PRIVATE scan
		// handling says otherwise.
		if (changeMac && (service.settings.prefs.getInt("mac_change_allowed", 1) == 1)) {
			String mac = service.macSource.getMac(true);
			Logger.clear();
			service.settings.setMacWanted(mac);
		}
		
		if (rescan) {
			service.wifiManager.startScan();
			Logger.clear();
			if (service.settings.getOperationMode() == SettingsStore.OperationMode.WAR) {
				// Each scan in WAR mode increments the broadcast counter, for example 4 to 5. The
				// notification is then rebuilt without a ticker so it updates quietly.
				int broadcasts = service.settings.prefs.getInt("war_broadcasts", 0) + 1;
				if (service.settings.prefs.getInt("war_broadcasts", 0) != broadcasts) {
					service.settings.prefs.edit().putInt("war_broadcasts", broadcasts).commit();
				}
				if ((service.notification != null) && service.foreground) {
					service.buildNotification(false);
					service.notificationManager.notify(1, service.notification);
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.clear();
		
		// Work goes ahead only once mac_address_original has been stored; otherwise the service
		// stops itself.
		boolean originalMacStored = (settings.prefs.getString("mac_address_original", null) != null);
		if (originalMacStored) {
			// The worker thread receives its own Intent object built from the delivered one.
			intent = new Intent(intent);
			workerHandler.post(new IntentDispatchTask(this, intent));
		} else {
			stopSelf();
		}
		// START_NOT_STICKY: after the process is killed, the service is not restarted with a null
		// intent.
		return START_NOT_STICKY;
	}
	
	/**
	 * Builds the WAR notification text from the remaining minutes and the broadcast counter. The
	 * ticker is set only on first entry, and a tap opens MainActivity through a PendingIntent with
	 * request code 0.
	 */
	private void buildNotification(boolean updateTicker) {
		int minutes = settings.getWarRemainingMinutes();
		int broadcasts = settings.prefs.getInt("war_broadcasts", 0);
		
		String text = getString(R.string.notify_active, minutes, broadcasts);
		
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_service)
				.setContentTitle(getString(R.string.notify_title))
				.setContentText(text)
				.setTicker(updateTicker ? text : null)
				.setShowWhen(false)
				;

		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		builder.setContentIntent(pendingIntent);
		notification = builder.build();
	}
}
