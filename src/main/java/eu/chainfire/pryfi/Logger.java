package eu.chainfire.pryfi;

import android.util.Log;

/** The service's log */
public final class Logger {
	private static final String TAG = "IntentHandler";
	
	/** Marks the start of a new step; nothing is kept between steps, so nothing is left to clear */
	public static void clear() {
	}
	
	/** Logs that a step failed, with where it was called from */
	public static void exception() {
		Log.w(TAG, "step failed", new Throwable());
	}
}
