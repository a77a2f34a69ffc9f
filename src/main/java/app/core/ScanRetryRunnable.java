package app.core;

import android.content.Intent;

/** Hands the service the wifi state change again, marked with EXTRA_ATTEMPT */
/*package*/ final class ScanRetryRunnable implements Runnable {
	private IntentHandler service = null;
	
	ScanRetryRunnable(IntentHandler service) {
		this.service = service;
	}
	
	@Override
	public final void run() {
		Intent intent = new Intent("android.net.wifi.STATE_CHANGE");
		intent.putExtra("eu.chainfire.pryfi.EXTRA_ATTEMPT", 1);
		IntentHandler.handleIntent(service, intent);
	}
}
