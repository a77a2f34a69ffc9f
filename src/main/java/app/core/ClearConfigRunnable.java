/*
 * Empties the live supplicant config by writing a copy of the backup with every network removed to
 * the system wpa_supplicant.conf path, then reloads the backup.
 */
package app.core;

import java.io.IOException;

/*package*/ final class ClearConfigRunnable implements Runnable {
	private IntentHandler service = null;
	
	ClearConfigRunnable(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		SupplicantConfig config = service.wifiHelper.getBackupConfig().copy();
		config.networks.clear();
		try {
			// Write errors are swallowed, so the backup reload below still runs.
			service.wifiHelper.writeConfigFile(config, "/data/misc/wifi/wpa_supplicant.conf", null);
		} catch (IOException ioe) {
		}
		service.wifiHelper.loadBackupConfig(true);
	}
}
