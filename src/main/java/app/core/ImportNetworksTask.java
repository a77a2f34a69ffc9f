package app.core;

import java.io.IOException;

/**
 * Takes networks added in the system's settings into the backup, then writes the live config back
 * in the mode's state: PRIVATE keeps the live networks, WAR (setWar) keeps none.
 */
/*package*/ final class ImportNetworksTask implements Runnable {
	private IntentHandler service = null;
	
	ImportNetworksTask(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		service.wifiHelper.makeBackup(true);
		SupplicantConfig live = service.wifiHelper.getCurrentConfig();
		String[] names = new String[live.networks.size()];
		for (int i = 0; i < names.length; i++) names[i] = live.networks.get(i).getName();
		try {
			service.wifiHelper.writeConfigFile(service.wifiHelper.getBackupConfig(), "/data/misc/wifi/wpa_supplicant.conf", names);
		} catch (IOException ioe) {
		}
	}
}
