package app.core;

import android.app.Application;
import android.content.Intent;

import com.android.vending.billing.StoreStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import eu.chainfire.pryfi.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** The stand-in device's folder, and the app driven as on the device: started intents go to one service */
public final class TestDevice {
	public static final File ROOT = new File(System.getenv("DEVICE_ROOT"));
	public static final File CONFIG = new File(ROOT, "data/misc/wifi/wpa_supplicant.conf");
	public static final File ADDRESS = new File(ROOT, "sys/class/net/wlan0/address");
	public static final String NETWORKS = "ctrl_interface=wlan0\n"
			+ "network={\n\tssid=\"home\"\n\tpsk=\"secret\"\n}\n"
			+ "network={\n\tssid=\"work\"\n\tkey_mgmt=NONE\n}\n"
			+ "network={\n\tssid=\"cafe\"\n\tkey_mgmt=NONE\n}\n";
	
	final Application app = RuntimeEnvironment.getApplication();
	IntentHandler service;
	
	/** A fresh device whose live config holds the given text */
	public TestDevice(String liveConfig) throws IOException {
		delete(ROOT);
		CONFIG.getParentFile().mkdirs();
		Files.writeString(CONFIG.toPath(), liveConfig);
		StoreStandIn.install(app);
	}
	
	public static String read(File file) throws IOException {
		return file.exists() ? Files.readString(file.toPath()).trim() : "";
	}
	
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}
	
	/** The user opens the app */
	public MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		deliver();
		return activity;
	}
	
	/** Hands every intent started so far to the service, and waits for its work */
	public void deliver() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				ServiceController<IntentHandler> controller = Robolectric.buildService(IntentHandler.class).create();
				service = controller.get();
			}
			service.onStartCommand(intent, 0, 1);
			idle();
		}
	}
	
	/** Waits until the service's worker and the helper's worker are idle */
	public void idle() {
		shadowOf(service.workerHandler.getLooper()).idle();
		if (service.wifiHelper.worker != null) shadowOf(service.wifiHelper.worker.getLooper()).idle();
	}
}
