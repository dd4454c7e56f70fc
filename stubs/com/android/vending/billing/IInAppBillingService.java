// Stand-in for the Play Store's in-app billing service interface, version 3 (outside code, not
// served): the calls the app's IabHelper makes, as a binder interface. Stub.asInterface serves an
// in-process binder (the stand-in service of this folder); there is no cross-process proxy.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.Log;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind an in-process binder; null for any other binder. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
			Log.e("InAppBillingService", "not an in-process billing binder: " + obj);
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
