package app.core;

import java.io.IOException;
import java.util.ArrayList;

/** Puts the known networks that a scan found in range into the live config, beside those already there */
/*package*/ final class ApplyNetworksTask implements Runnable {
	private IntentHandler service = null;
	private ArrayList<SupplicantConfig.NetworkBlock> networks = null;
	
	ApplyNetworksTask(IntentHandler service, ArrayList<SupplicantConfig.NetworkBlock> networks) {
		this.service = service;
		this.networks = networks;
	}
	
	@Override
	public final void run() {
		ArrayList<String> names = new ArrayList<>();
		for (SupplicantConfig.NetworkBlock network : service.wifiHelper.getCurrentConfig().networks) names.add(network.getName());
		for (SupplicantConfig.NetworkBlock network : networks) names.add(network.getName());
		try {
			service.wifiHelper.writeConfigFile(service.wifiHelper.getBackupConfig(), "/data/misc/wifi/wpa_supplicant.conf", names.toArray(new String[names.size()]));
		} catch (IOException ioe) {
		}
	}
}
