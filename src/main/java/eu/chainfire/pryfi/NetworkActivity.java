/*
 * Shows the networks from the backup supplicant config, one row per network with its SSID and,
 * when MAC spoofing while connected is enabled, that network's MAC mode. NetworkListLoader builds
 * the rows on a background thread and then publishes both the adapter and the config copy it read
 * on the UI thread. onListItemClick works only from that published copy, so taps made before
 * loading finishes are ignored. A tap either refuses the currently connected network or opens an
 * action dialog handled by NetworkMenuListener.
 */
package eu.chainfire.pryfi;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Locale;

import app.core.NavigationHelper;
import app.core.NetworkMenuListener;
import app.core.SettingsStore;
import app.core.SupplicantConfig;
import app.core.WpaSupplicantManager;

public class NetworkActivity extends ListActivity {
	/**
	 * Starts itself from its constructor by calling execute(), so creating an instance is all that
	 * is needed to load and show the list.
	 */
	public final class NetworkListLoader extends AsyncTask<Object, Void, Object>
	{
		private final NetworkActivity host;
		private SupplicantConfig networks;

		public NetworkListLoader(NetworkActivity activity)
		{
			host = activity;
			execute();
		}
		
		@Override
		protected final void onPreExecute()
		{
			// Clears the activity's published config first, so list clicks are ignored while the
			// rows are rebuilt.
			setNetworks(NetworkActivity.this, null);
		}
		
		@Override
		protected final Object doInBackground(Object... params)
		{
			// Row i is built from networks.networks index i of this copy; onListItemClick relies
			// on that matching order once the copy is published.
			networks = getWifiHelper(NetworkActivity.this).getBackupConfig().copy();
			
			CharSequence[] items = new CharSequence[networks.networks.size()];
			
			for (int i = 0; i < networks.networks.size(); i++)
			{
				SettingsStore.MacMode macMode = getSettings(NetworkActivity.this).getMacMode(networks.networks.get(i).getName());
				
				// The MAC mode label is shown only when spoofing is enabled, e.g. "<b>Home</b> -
				// <i>random</i>", which Html.fromHtml renders as bold SSID and italic mode; the SSID is
				// escaped so that its own characters are shown as text.
				if (getSettings(NetworkActivity.this).prefs.getBoolean("spoof_mac_while_connected", false)) {
					items[i] = (
							Html.fromHtml(
									String.format(
											Locale.ENGLISH,
											"<b>%s</b> - <i>%s</i>",
											TextUtils.htmlEncode(networks.networks.get(i).getName()),
											(macMode == SettingsStore.MacMode.ORIGINAL) ? getString(R.string.mac_mode_original) : getString(R.string.mac_mode_random)
									)));
				} else {
					items[i] = (
							Html.fromHtml(
									String.format(
											Locale.ENGLISH,
											"<b>%s</b>",
											TextUtils.htmlEncode(networks.networks.get(i).getName())
									)));
				}
			}

			// The adapter is only built here; it is attached to the list in onPostExecute, which
			// runs on the UI thread.
			ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
					host,
					android.R.layout.simple_list_item_1,
					items);
			
			return adapter;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			ListAdapter list = (ListAdapter)result;

			// The config is published before the adapter is set, so any visible row already has a
			// matching entry for onListItemClick.
			setNetworks(NetworkActivity.this, networks);
			
			if (list != null)
			{
				setListAdapter(list);
			}
		}
	}
	
	/**
	 * Assigned in onCreate on the UI thread and read from the loader's background thread, hence
	 * volatile.
	 */
	private volatile WpaSupplicantManager wifiHelper = null;
	private volatile SettingsStore settings = null;
	
	/**
	 * Null until the loader finishes; onListItemClick ignores taps while it is null.
	 */
	private volatile SupplicantConfig networks = null;

	/**
	 * Static accessors through which the inner loader reads and writes the activity's fields.
	 */
	public static WpaSupplicantManager getWifiHelper(NetworkActivity activity) { return activity.wifiHelper; };
	public static SettingsStore getSettings(NetworkActivity activity) { return activity.settings; }
	public static void setNetworks(NetworkActivity activity, SupplicantConfig networks) { activity.networks = networks; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.activity_network);
		
		settings = new SettingsStore(this);
		wifiHelper = new WpaSupplicantManager(this);
		
		// settings and wifiHelper must be set before this, because the loader reads them in
		// doInBackground.
		new NetworkListLoader(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavigationHelper.navigateUp(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		if (networks == null) return;
		// Guards against a position beyond the published copy, e.g. a row count that differs from
		// the copy's size.
		if (position < networks.networks.size()) {
			SupplicantConfig.NetworkBlock network = networks.networks.get(position);
			String currentSsid = wifiHelper.getSsid();
			// The network the device is connected to now cannot be edited; an error dialog with
			// only a cancel button is shown instead.
			if (network.getName().equals(currentSsid)) {
				new AlertDialog.Builder(this)
					.setTitle(network.getName())
					.setMessage(R.string.network_error_connected)
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			} else {
				CharSequence items[];
				// With spoofing on, the menu offers remove, random MAC and original MAC; otherwise
				// it offers only remove. NetworkMenuListener receives the chosen position together
				// with the network block.
				if (settings.prefs.getBoolean("spoof_mac_while_connected", false)) {
					items = new CharSequence[] {
							getString(R.string.network_remove),
							getString(R.string.network_mac_random),
							getString(R.string.network_mac_original)
					};
				} else {
					items = new CharSequence[] {
							getString(R.string.network_remove)
					};
				}

				new AlertDialog.Builder(this)
					.setTitle(network.getName())
					.setItems(items, new NetworkMenuListener(this, network))
					.setCancelable(true)
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			}
		}
	}
}
