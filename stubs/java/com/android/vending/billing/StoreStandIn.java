/*
 * Stand-in for the app store's billing service, for the tests and the README's start only: the
 * store can't be had here. Bound in place of the store, it answers every purchase as unpaid
 * (RESPONSE_CODE 1, the user cancelled) and hands out no buy intent.
 */
package com.android.vending.billing;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import app.core.BillingService;

import static org.robolectric.Shadows.shadowOf;

public final class StoreStandIn extends BillingService.Stub {
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", 1);
		return result;
	}
	
	/** Bind this stand-in wherever the app binds the store's billing service */
	public static void install(Application application) {
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), new StoreStandIn());
	}
}
