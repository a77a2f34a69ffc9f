package app.core;

/** Runs on the helper's worker after OFF: wifi is back on the restored config, so MAC changes are allowed again */
/*package*/ final class DisableTask implements Runnable {
	private IntentHandler service = null;
	
	DisableTask(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		service.wifiHelper.loadCurrentConfig(true);
		service.settings.setMacChangeAllowed(true);
	}
}
