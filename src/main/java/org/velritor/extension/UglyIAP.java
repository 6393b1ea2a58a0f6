/*
 * Connects to the Play Store in-app billing service and reports setup, purchase and consume
 * results to a Haxe callback object. init binds the service. Once it connects, owned purchases are
 * read on the main thread and product details are fetched in a background task, and setup succeeds
 * only if both steps return "0". Static state is shared by all calls: owned product ids, the
 * purchase JSON per product (which holds the consume token) and the product details per product
 * (which hold the price). Purchases come back through onActivityResult with request code 1001.
 */
package org.velritor.extension;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.velritor.lime.HaxeObject;
import org.json.JSONObject;

public class UglyIAP extends Extension {
	
	private static IInAppBillingService _billingService;
	private static ServiceConnection _serviceConnection;
	private static HaxeObject _callback;

	private static ArrayList<String> _purchasedItems = new ArrayList<String>();
	private static String _requestedIds[];
	private static String TAG = "Java_UglyIAP";

	/**
	 * Product details JSON keyed by productId, filled by requestAvailableItems and read by
	 * getItemPrice.
	 */
	private static Hashtable<String,JSONObject> _availableItems = new Hashtable<String,JSONObject>();
	/**
	 * Purchase JSON keyed by productId; only products stored here can be consumed, because the
	 * purchaseToken is read from these entries.
	 */
	private static Hashtable<String,JSONObject> _purchasedObjects = new Hashtable<String,JSONObject>();

	// ----------------------------------------------------------------------------------

	public static void init(HaxeObject callback, String[] requestedIds) {

		// Must run before any other method, since every sender dereferences _callback and every
		// billing call uses the _billingService set by this connection.
		_callback = callback;
		_requestedIds = requestedIds;

		_serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceDisconnected(ComponentName name) {
				log("Service NOT Connected");
				// Clearing the service also makes onDestroy skip the unbind.
				_billingService = null;
				sendSetupFailureToApp("serviceDisconnected");
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				log("Service Connected");
				_billingService = IInAppBillingService.Stub.asInterface(service);
				// the task also checks for available items before reporting setup success

				String purchasedResponse = requestPurchasedItems();

				(new RequestPurchasedItemsTask(purchasedResponse, _requestedIds)).execute();
			}
		};

		// Binds explicitly to the Play Store package; the connection callbacks above then drive
		// the rest of setup.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		mainActivity.bindService(serviceIntent, _serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Runs requestAvailableItems off the main thread and pairs its code with the purchases code
	 * already read on the main thread.
	 */
	private static class RequestPurchasedItemsTask extends AsyncTask<Void, Void, String[]> {
		String purchasedResponse;
		String ids[];
		RequestPurchasedItemsTask(String purchasedResponse, String ids[]){
			this.purchasedResponse = purchasedResponse;
			this.ids = ids;
		}
		@Override
		protected String[] doInBackground(Void... params) {
			String[] arr = new String[2];
			arr[0] = purchasedResponse;
			arr[1] = requestAvailableItems(ids);
			return arr;
		}
		protected void onProgressUpdate() {
		}
		@Override
		protected void onPostExecute(String[] result) {
			// Each entry is "0" on success, a billing response code as text, "9_" plus an
			// exception, or "10_" plus a reason for bad ids. A failing pair is reported together,
			// e.g. "SetupErrorRequestPurchased=0_RequestAvailable=10_productIds_is_null".
			if(result[0] == "0" && result[1] == "0") {
				sendSetupSuccessToApp();
			}
			else {
				sendSetupFailureToApp("SetupErrorRequestPurchased="+result[0]+"_RequestAvailable="+result[1]);
			}
		}
	}

	/**
	 * Returns "0" after storing the owned skus and their purchase JSON. It returns the response
	 * code as text on a non-zero code, or "9_" plus the exception if the call or the JSON parsing
	 * throws.
	 */
	private static String requestPurchasedItems() {
		String response = "0";
		try {
			Bundle ownedItems = _billingService.getPurchases(3, packageName, "inapp", null);
			int responseCode = ownedItems.getInt("RESPONSE_CODE");
			if (responseCode == 0) {
				_purchasedItems = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST"); 

				// stores data of previous purchase
				_purchasedObjects = new Hashtable<String,JSONObject>();
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				for(String thisResponse : purchaseDataList) {
					JSONObject json = new JSONObject(thisResponse);
					String orderId = json.optString("orderId");
					// Only purchases whose orderId contains "GPA" get a stored JSON. Other owned
					// skus stay in _purchasedItems but cannot be consumed.
					if(orderId.indexOf("GPA") > -1) {
						_purchasedObjects.put(json.getString("productId"), json);
					}
				}
			}
			else {
				log("purchased error "+responseCode);
				response = Integer.toString(responseCode);
			}
		}
		catch(Exception e){
			log("purchased EXCEPTION! "+e);
			response = "9_"+e;
		}
		return response;
	}

	public static boolean hasPurchasedItem(String productId) {
		boolean resp = false;
		for(int i = 0; i < _purchasedItems.size(); i++) {
			String sku = _purchasedItems.get(i);
			// An owned "android.test.purchased" sku makes this return true for any productId.
			if(sku.equals(productId) || sku.equals("android.test.purchased")) {
				resp = true;
				break;
			}
		}
		return resp;
	}

	/**
	 * Adds to _availableItems without clearing it, so details from earlier calls remain. A null or
	 * empty id array is rejected with a "10_" code before the service is called.
	 */
	private static String requestAvailableItems(String productIds[]) {
		String response = "";
		if(productIds == null) {
			response = "10_productIds_is_null";
		}
		else if(productIds.length == 0) {
			response = "10_productIds_length_is_0";
		}
		else {
			try {
				ArrayList<String> temp = new ArrayList<String>();
				for(int i = 0; i < productIds.length; i++) {
					temp.add(productIds[i]);
				}
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", temp);

				Bundle availableItems = _billingService.getSkuDetails(3, packageName, "inapp", query);
				int responseCode = availableItems.getInt("RESPONSE_CODE");
				if (responseCode == 0) {
					ArrayList<String> responseList = availableItems.getStringArrayList("DETAILS_LIST");
					for(String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
				 		_availableItems.put(object.getString("productId"), object);
					}
					response = "0";
				}
				else {
					log("available error "+responseCode);
					response = Integer.toString(responseCode);
				}
			}
			catch(Exception e) {
				log("available EXCEPTION! "+e);
				response = "9_"+e;
			}
		}
		return response;
	}

	public static String getItemPrice(String productId) {
		try {
			JSONObject item = _availableItems.get(productId);
			return item.getString("price");
		}
		catch(Exception e) {
			// falls back to the default price below
		}
		// Reached when the product has no details (the null lookup throws) or its JSON has no
		// price.
		return "$0.99";
	}

	public static void requestItemPurchase(String productId) {
		try {
			// The developer payload is the MD5 of productId plus packageName. Request code 1001
			// must match the one onActivityResult checks. Any failure, including a service that is
			// not connected, is reported as a purchase failure.
			Bundle buyIntentBundle = _billingService.getBuyIntent(3, packageName, productId, "inapp", getPayload(productId));
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			mainActivity.startIntentSenderForResult(pendingIntent.getIntentSender(),1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
		}
		catch(Exception e) {
			sendPurchaseFailureToApp("Purchase Failure - "+e.getMessage());
		}
	}

	/**
	 * Does nothing and reports nothing when the product has no stored purchase JSON.
	 */
	public static void consumePurchase(String productId) {
		try {
			if(_purchasedObjects.containsKey(productId)) {
				JSONObject obj = _purchasedObjects.get(productId);
				String token = obj.optString("purchaseToken");

			    int response = _billingService.consumePurchase(3, packageName, token);
			    if(response == 0) {
			    	sendConsumePurchaseSuccessToApp(productId);
					// Removing the product from both collections makes hasPurchasedItem false for
					// it and makes a repeat consume a no-op.
					_purchasedItems.remove(productId);
					_purchasedObjects.remove(productId);
				}
				else {
					sendConsumePurchaseFailureToApp(productId);
				}
			}
		}
		catch(Exception e) {
			sendConsumePurchaseFailureToApp(e+"_"+productId);
		}
	}

	// ----------------------------------------------------------------------------------

	private static String getPayload(String productId) throws NoSuchAlgorithmException {
		String payload = productId+packageName;				
		payload = getMD5(payload);
		return payload;
	}

	private static String getMD5(String text) throws java.security.NoSuchAlgorithmException {
	    MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        md.reset();
        byte[] buffer = text.getBytes();
        md.update(buffer);
        byte[] digest = md.digest();
         
        String hexStr = "";
        for (int i = 0; i < digest.length; i++){
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded two-digit
            // byte. For example, 0x0a gives 266, then "10a", then "0a". The mask turns byte -1
            // into 255, which gives "1ff" and then "ff".
            hexStr +=  Integer.toString( ( digest[i] & 0xff ) + 0x100, 16).substring( 1 );
        }
        return hexStr;
	}

	// ----------------------------------------------------------------------------------

	private static void sendSetupSuccessToApp() {
		// Each sender posts to callbackHandler, so the callback runs on that handler's thread
		// whichever thread produced the result.
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onSetupSuccess" ,new Object[]{});
		}});
	}

	private static void sendPurchaseSuccessToApp(final String info) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onPurchaseSuccess" ,new Object[]{info});
		}});
	}

	private static void sendSetupFailureToApp(final String reason) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onSetupFailure" ,new Object[]{reason});
		}});
	}

	private static void sendPurchaseFailureToApp(final String reason) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onPurchaseFailure" ,new Object[]{reason});
		}});
	}

	private static void sendConsumePurchaseSuccessToApp(final String productId) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onConsumePurchaseSuccess" ,new Object[]{productId});
		}});
	}

	private static void sendConsumePurchaseFailureToApp(final String reason) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onConsumePurchaseFailure" ,new Object[]{reason});
		}});
	}

	// ----------------------------------------------------------------------------------

	public static void log(String msg) {
	}
	
	// ----------------------------------------------------------------------------------

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == 1001) {
			// RESPONSE_CODE defaults to 0 when absent and is used only in the failure reason.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA"); // receipt obj
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE"); // receipt signature

			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject json = new JSONObject(purchaseData);
					String productId = json.optString("productId");
					String orderId = json.optString("orderId");
					// A purchase is accepted when its orderId contains "GPA" or it is the test
					// sku. It is recorded in both collections so hasPurchasedItem and
					// consumePurchase see it without another query.
					if( orderId.indexOf("GPA") > -1 || productId.equals("android.test.purchased")) {
						_purchasedItems.add(productId);
						_purchasedObjects.put(productId, json);
						sendPurchaseSuccessToApp("orderid_"+orderId);
					}
					else {
						sendPurchaseFailureToApp("suspiciousActivity");
					}
				}
				catch(Exception e){
					// Also reached when the receipt extra is missing, because constructing JSON
					// from null throws.
					sendPurchaseFailureToApp("parseError "+purchaseData);
				}
			}
			else {
				sendPurchaseFailureToApp("failed "+resultCode+"_"+responseCode);
			}
		}
		// Returns true for every request code, including codes not handled here.
		return true;
	}

	public void onCreate (Bundle savedInstanceState) { }
	public void onDestroy() { 
		super.onDestroy();
		// Unbinds only while connected; after a disconnect _billingService is null and the unbind
		// is skipped.
		if (_billingService != null) {
			mainActivity.unbindService(_serviceConnection);
		} 
	}
	public void onPause() {}
	public void onRestart() {}
	public void onResume() {}
	public void onStart() {}
	public void onStop() {}
}
