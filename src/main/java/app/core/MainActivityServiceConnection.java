package app.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import eu.chainfire.pryfi.MainActivity;

/** Passes the bound service to the host activity */
public final class MainActivityServiceConnection implements ServiceConnection
{
	/** Host */
	private MainActivity host;
	
	/** Constructor
	 * 
	 * @param activity Host
	 */
	public MainActivityServiceConnection(MainActivity activity)
	{
		host = activity;
	}
	
	/** Lost connection */
	@Override
	public final void onServiceDisconnected(ComponentName name) 
	{
		// Clears the host's service reference so nothing calls a dead binder.
		MainActivity.setBillingService(host, null);
	}
	
	/** Established connection */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) 
	{
		// asInterface wraps the raw binder in the typed interface.
		MainActivity.setBillingService(host, BillingService.Stub.asInterface(service));
	}
}
