package eu.chainfire.pryfi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.IntentHandler;

/** Hands every system broadcast it gets to the service; enabled only while a mode is active */
public class BackgroundServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		IntentHandler.deliver(context, intent);
	}
}
