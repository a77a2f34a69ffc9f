package app.core;

import java.util.ArrayList;

/**
 * Takes networks added in the system's settings into the backup, then writes the live config back
 * in the mode's state: PRIVATE keeps the live networks (ApplyNetworksTask with none to add), WAR
 * (setWar) keeps none.
 */
/*package*/ final class ImportNetworksTask implements Runnable {
	private IntentHandler service = null;
	
	ImportNetworksTask(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		service.wifiHelper.makeBackup(true);
		new ApplyNetworksTask(service, new ArrayList<SupplicantConfig.NetworkBlock>()).run();
	}
}
