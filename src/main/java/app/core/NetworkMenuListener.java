/*
 * Handles a choice from a saved network's menu. Remove takes the network out of the live
 * supplicant config and the backup, then asks the service to reload. Random and original store
 * that network's MAC mode in settings. Every choice ends by loading the network list again,
 * including a which outside 0 to 2.
 */
package app.core;

import android.content.DialogInterface;

import eu.chainfire.pryfi.NetworkActivity;

import java.io.IOException;

/** Menu of a saved network: 0 remove, 1 random MAC, 2 original MAC */
public final class NetworkMenuListener implements DialogInterface.OnClickListener
{
	private final NetworkActivity activity;
	private final SupplicantConfig.NetworkBlock network;
	
	public NetworkMenuListener(NetworkActivity anActivity, SupplicantConfig.NetworkBlock aNetwork)
	{
		activity = anActivity;
		network = aNetwork;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case 0:
				// Out of the live config first, so that makeBackup doesn't join it back in.
				WpaSupplicantManager wifiHelper = NetworkActivity.getWifiHelper(activity);
				SupplicantConfig live = wifiHelper.readConfigFile("/data/misc/wifi/wpa_supplicant.conf");
				live.networks.remove(live.findNetwork(network.getName()));
				try
				{
					wifiHelper.writeConfigFile(live, "/data/misc/wifi/wpa_supplicant.conf", null);
				}
				catch (IOException e)
				{
				}
				// This order matters: makeBackup(true) rereads the live file that was just
				// written, so the merged backup it saves has neither copy of the network.
				wifiHelper.getBackupConfig().networks.remove(wifiHelper.getBackupConfig().findNetwork(network.getName()));
				wifiHelper.makeBackup(true);
				IntentHandler.sendAction(activity, "eu.chainfire.pryfi.ACTION_RELOAD");
				break;
			case 1:
				NetworkActivity.getSettings(activity).setMacOriginal(network.getName(), SettingsStore.MacMode.RANDOM);
				break;
			case 2:
				NetworkActivity.getSettings(activity).setMacOriginal(network.getName(), SettingsStore.MacMode.ORIGINAL);
				break;
		}
		activity.new NetworkListLoader(activity);
	}
}
