package app.core;

/**
 * Runs on the helper's worker when PRIVATE is switched on: WAR's rule is lifted and the live
 * config starts without networks; the scan that follows puts back those in range.
 */
/*package*/ final class PrivateEnableTask implements Runnable {
	private IntentHandler service = null;
	
	PrivateEnableTask(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		service.wifiHelper.setWar(false);
		new ClearConfigRunnable(service).run();
	}
}
