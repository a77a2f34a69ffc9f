package app.core;

import android.content.Intent;

/**
 * Runs on the helper's worker after OFF: wifi is back on the restored config, so MAC changes are
 * allowed again. The service leaves WAR's foreground at the start of the next intent it handles,
 * so it is handed one.
 */
/*package*/ final class DisableTask implements Runnable {
	private IntentHandler service = null;
	
	DisableTask(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		service.wifiHelper.loadCurrentConfig(true);
		service.settings.setMacChangeAllowed(true);
		IntentHandler.deliver(service, new Intent());
	}
}
