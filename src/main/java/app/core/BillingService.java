package app.core;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** The app store's billing service, with only the call that buying makes */
public interface BillingService extends IInterface
{
	/** Ask the store for the intent that buys an item; RESPONSE_CODE 0 comes with BUY_INTENT */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;
	
	/** Binder side of the service */
	abstract class Stub extends Binder implements BillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
		
		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}
		
		/** The service behind a binder: the object itself when local, else a proxy */
		public static BillingService asInterface(IBinder binder)
		{
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (local instanceof BillingService) ? (BillingService) local : new Proxy(binder);
		}
		
		@Override
		public IBinder asBinder()
		{
			return this;
		}
		
		/** Calls a remote service */
		private static final class Proxy implements BillingService
		{
			private final IBinder remote;
			
			Proxy(IBinder aRemote)
			{
				remote = aRemote;
			}
			
			@Override
			public IBinder asBinder()
			{
				return remote;
			}
			
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(apiVersion);
					data.writeString(packageName);
					data.writeString(sku);
					data.writeString(type);
					data.writeString(developerPayload);
					remote.transact(TRANSACTION_getBuyIntent, data, reply, 0);
					reply.readException();
					return (reply.readInt() != 0) ? Bundle.CREATOR.createFromParcel(reply) : null;
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
