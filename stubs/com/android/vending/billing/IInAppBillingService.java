// Stands in for Play billing v3's AIDL interface, which an app carries in its own source and no registry serves:
// only what UglyIAP calls, with a Stub for in-process use.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		/**
		 * Only casts; AIDL's asInterface proxies binders from other processes.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			return (IInAppBillingService) obj;
		}
	}
}
