package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Keeps the saved networks in a backup config in the app's files and the live supplicant config
 * at /data/misc/wifi/wpa_supplicant.conf; both are read and written as root. Also sets the wifi
 * interface's MAC as root, restarts wifi and runs tasks on its own worker thread.
 */
public final class WpaSupplicantManager
{
	/** Live supplicant config */
	private static final String CONFIG = "/data/misc/wifi/wpa_supplicant.conf";
	
	/** Wifi interface */
	private static final String INTERFACE = "wlan0";
	
	private final Context context;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;
	
	/** Loaded configs; null until loaded */
	private volatile SupplicantConfig backupConfig = null;
	private volatile SupplicantConfig currentConfig = null;
	
	/** In WAR mode the live config is written without networks */
	private volatile boolean war = false;
	
	private HandlerThread workerThread = null;
	Handler worker = null;
	
	public WpaSupplicantManager(Context aContext)
	{
		context = aContext.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	private String getBackupPath()
	{
		return new File(context.getFilesDir(), "wpa_supplicant.conf").getAbsolutePath();
	}
	
	public final SupplicantConfig getBackupConfig()
	{
		loadBackupConfig(false);
		return backupConfig;
	}
	
	public final SupplicantConfig getCurrentConfig()
	{
		loadCurrentConfig(false);
		return currentConfig;
	}
	
	/** Load the backup config, again when reload is set */
	public final void loadBackupConfig(boolean reload)
	{
		if (reload || (backupConfig == null)) backupConfig = readConfigFile(getBackupPath());
	}
	
	/** Load the live config, again when reload is set */
	public final void loadCurrentConfig(boolean reload)
	{
		if (reload || (currentConfig == null)) currentConfig = readConfigFile(CONFIG);
	}
	
	/** Join the live config's networks into the backup and save it; earlier configs win in merge, so the live values do */
	public final void makeBackup(boolean reloadCurrent)
	{
		loadCurrentConfig(reloadCurrent);
		backupConfig = SupplicantConfig.merge(currentConfig, getBackupConfig(), null);
		try
		{
			writeConfigFile(backupConfig, getBackupPath(), null);
		}
		catch (IOException e)
		{
		}
	}
	
	/** Write the backup, with all its networks, back to the live config */
	public final void restoreConfig()
	{
		setWar(false);
		try
		{
			writeConfigFile(getBackupConfig(), CONFIG, null);
		}
		catch (IOException e)
		{
		}
	}
	
	/** Read a config file as root; a missing or unreadable file reads as an empty config */
	public final SupplicantConfig readConfigFile(String path)
	{
		List<String> lines = RootShell.run("su", new String[] { "cat " + path });
		return (lines == null) ? new SupplicantConfig() : new SupplicantConfig(lines);
	}
	
	/** Write a config file as root, with only the networks named in onlyWith when that is given */
	public final void writeConfigFile(SupplicantConfig config, String path, String[] onlyWith) throws IOException
	{
		if (war && CONFIG.equals(path))
		{
			config = config.copy();
			config.networks.clear();
		}
		File temp = File.createTempFile("wpa_supplicant", ".conf", context.getCacheDir());
		try
		{
			try (FileOutputStream out = new FileOutputStream(temp))
			{
				config.writeTo(out, onlyWith);
			}
			if (RootShell.run("su", new String[] { "cat " + temp.getAbsolutePath() + " > " + path }) == null)
			{
				throw new IOException("can't write " + path);
			}
		}
		finally
		{
			temp.delete();
		}
		if (CONFIG.equals(path)) currentConfig = null;
	}
	
	/** The wifi interface's MAC, read as root; null when it can't be read */
	public final String getInterfaceMac()
	{
		List<String> lines = RootShell.run("su", new String[] { "cat /sys/class/net/" + INTERFACE + "/address" });
		return ((lines == null) || lines.isEmpty()) ? null : lines.get(0).trim();
	}
	
	/** Set the wifi interface's MAC as root; unless forced, only when it differs */
	public final void setMacAddress(String mac, boolean force)
	{
		if ((mac == null) || (!force && mac.equals(getInterfaceMac()))) return;
		RootShell.run("su", new String[] {
				"ip link set " + INTERFACE + " down",
				"ip link set " + INTERFACE + " address " + mac,
				"ip link set " + INTERFACE + " up" });
	}
	
	/** Apply a MAC to the interface when it differs, then reconnect when asked (networks are saved) */
	public final void setInterfaceMac(String mac, boolean reconnect)
	{
		if ((mac == null) || mac.equals(getInterfaceMac())) return;
		setMacAddress(mac, true);
		if (reconnect) wifiManager.reconnect();
	}
	
	/** Restart wifi, if it is on, now or on the worker */
	public final void restartWifi(boolean background)
	{
		if (background)
		{
			postToWorker(new Runnable() {
				@Override
				public void run() {
					restartWifi(false);
				}
			});
		}
		else if (isWifiEnabled())
		{
			wifiManager.setWifiEnabled(false);
			wifiManager.setWifiEnabled(true);
		}
	}
	
	/** Take a fresh copy of the live config before a mode is switched on */
	public final void prepare()
	{
		loadCurrentConfig(true);
	}
	
	public final void setWar(boolean enabled)
	{
		war = enabled;
	}
	
	public final synchronized void postToWorker(Runnable task)
	{
		if (workerThread == null)
		{
			workerThread = new HandlerThread("WpaSupplicantManager");
			workerThread.start();
			worker = new Handler(workerThread.getLooper());
		}
		worker.post(task);
	}
	
	public final synchronized void stopWorker()
	{
		if (workerThread != null)
		{
			// Waits for the task that is running; queued ones are dropped
			workerThread.quit();
			try
			{
				workerThread.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		workerThread = null;
		worker = null;
	}
	
	public final boolean isWifiEnabled()
	{
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
	}
	
	public final boolean isWifiEnabling()
	{
		return wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING;
	}
	
	public final boolean isWifiConnected()
	{
		NetworkInfo info = getNetworkInfo();
		return (info != null) && info.isConnected();
	}
	
	public final NetworkInfo getNetworkInfo()
	{
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}
	
	/** SSID of the connected network, without the quotes that the system adds */
	public final String getSsid()
	{
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if ((ssid != null) && (ssid.length() > 1) && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
		return ssid;
	}
}
