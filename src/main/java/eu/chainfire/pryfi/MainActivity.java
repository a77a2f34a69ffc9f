/*
 * The launcher screen, a preference screen. On first start it stores the interface's original MAC,
 * which the service needs before it does any work, and it starts the service. Its entries switch the
 * mode (the WAR one through the duration dialog), set spoofing, open the network list and buy; the
 * top entry shows the current state and refreshes it every second while the screen is shown.
 */
package eu.chainfire.pryfi;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import app.core.ActivityHolder;
import app.core.BillingService;
import app.core.DialogHolder;
import app.core.EmptyClickListener;
import app.core.IntentHandler;
import app.core.MainActivityClickListener;
import app.core.MainActivityPreferenceClickListener;
import app.core.MainActivityServiceConnection;
import app.core.RootCheck;
import app.core.SettingsStore;
import app.core.TaskCancelListener;
import app.core.WarTimerHost;
import app.core.WpaSupplicantManager;

public class MainActivity extends PreferenceActivity {
	/** Waits while wifi settles after a switch, then shows the new state; cancelling the wait stops it */
	public final class StabiliseDelayTask extends AsyncTask<Void, Void, Void>
	{
		private final MainActivity host;
		private ProgressDialog dialog = null;
		
		public StabiliseDelayTask(MainActivity activity)
		{
			host = activity;
			execute();
		}
		
		@Override
		protected final void onPreExecute()
		{
			dialog = new ProgressDialog(host);
			dialog.setMessage(getString(R.string.stabilise_wait));
			dialog.setCancelable(true);
			dialog.setOnCancelListener(new TaskCancelListener(this));
			dialog.show();
		}
		
		@Override
		protected final Void doInBackground(Void... params)
		{
			try
			{
				Thread.sleep(5000L);
			}
			catch (InterruptedException e)
			{
			}
			return null;
		}
		
		@Override
		protected final void onPostExecute(Void result)
		{
			onCancelled();
		}
		
		@Override
		protected final void onCancelled()
		{
			dialog.dismiss();
			host.macManager.refresh();
		}
	}
	
	/** Shows the current state and schedules its next refresh */
	public final class MacManager
	{
		private final Handler handler = new Handler();
		
		public final void refresh()
		{
			SettingsStore.OperationMode mode = settings.getOperationMode();
			int[] names = { R.string.state_off, R.string.state_private, R.string.state_war };
			Preference state = findPreference("state");
			state.setTitle(names[mode.ordinal()]);
			if (mode == SettingsStore.OperationMode.WAR) {
				state.setSummary(getString(R.string.notify_active, settings.getWarRemainingMinutes(), settings.prefs.getInt("war_broadcasts", 0)));
			} else {
				state.setSummary(getString(R.string.state_mac, settings.prefs.getString("mac_wanted", settings.prefs.getString("mac_address_original", null))));
			}
		}
		
		public final void schedule(Runnable task)
		{
			handler.postDelayed(task, 1000L);
		}
		
		final void stop()
		{
			handler.removeCallbacksAndMessages(null);
		}
	}
	
	private SettingsStore settings = null;
	private final MacManager macManager = new MacManager();
	private MainActivityServiceConnection connection = null;
	private BillingService billingService = null;
	
	public static SettingsStore getSettings(MainActivity activity) { return activity.settings; }
	public static MacManager getMacManager(MainActivity activity) { return activity.macManager; }
	public static void setBillingService(MainActivity activity, BillingService service) { activity.billingService = service; }
	
	/** Switch a mode on or off: enable and war ask for the WAR duration first; enable alone is PRIVATE */
	public static void applyOperationMode(MainActivity activity, boolean enable, boolean war) {
		if (enable && war) {
			new WarTimerHost(activity).show();
			return;
		}
		IntentHandler.enable(activity, enable ? 1 : 0, false);
		activity.new StabiliseDelayTask(activity);
	}
	
	/** Ask the store to buy; when it has nothing to offer, say that nothing was bought */
	public static void launchPurchase(MainActivity activity) {
		try {
			Bundle result = (activity.billingService == null) ? null : activity.billingService.getBuyIntent(3, activity.getPackageName(), "donate", "inapp", null);
			if ((result != null) && (result.getInt("RESPONSE_CODE", -1) == 0)) {
				PendingIntent buy = result.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buy.getIntentSender(), 1, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException | IntentSender.SendIntentException e) {
		}
		new AlertDialog.Builder(activity)
			.setMessage(R.string.purchase_none)
			.setPositiveButton(android.R.string.ok, new EmptyClickListener(activity))
			.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main);
		settings = new SettingsStore(this);
		findPreference("buy").setOnPreferenceClickListener(new MainActivityPreferenceClickListener(this));
		
		if (!RootCheck.isGranted()) {
			new DialogHolder(this).show(R.string.error_root);
		} else if (settings.prefs.getString("mac_address_original", null) == null) {
			settings.prefs.edit().putString("mac_address_original", new WpaSupplicantManager(this).getInterfaceMac()).commit();
		}
		IntentHandler.launch(this);
		
		connection = new MainActivityServiceConnection(this);
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), connection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		unbindService(connection);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		new ActivityHolder(this).startRefresh();
	}
	
	@Override
	protected void onPause() {
		macManager.stop();
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
		String key = preference.getKey();
		if ("mode_private".equals(key)) applyOperationMode(this, true, false);
		if ("mode_war".equals(key)) applyOperationMode(this, true, true);
		if ("mode_off".equals(key)) applyOperationMode(this, false, false);
		return super.onPreferenceTreeClick(screen, preference);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 1) return;
		boolean bought = (resultCode == RESULT_OK) && (data != null) && (data.getIntExtra("RESPONSE_CODE", -1) == 0);
		new AlertDialog.Builder(this)
			.setMessage(bought ? R.string.purchase_done : R.string.purchase_none)
			.setPositiveButton(android.R.string.ok, new MainActivityClickListener(this))
			.show();
	}
}
