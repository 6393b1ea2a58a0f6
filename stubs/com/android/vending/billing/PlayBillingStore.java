// Stands in for the Play Store's billing service, which can't be had here: it lists the products its creator
// hands it and keeps what the user owns. Its purchase screen answers unpaid unless a test's own call sets it to pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlayBillingStore extends IInAppBillingService.Stub {

	private final Context context;
	private final Map<String,String> prices;
	private final Map<String,JSONObject> owned = new LinkedHashMap<String,JSONObject>();
	private String buying;
	private boolean pays;

	public PlayBillingStore(Context context, Map<String,String> prices) {
		this.context = context;
		this.prices = prices;
	}

	public void setPays(boolean pays) {
		this.pays = pays;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		for(JSONObject purchase : owned.values()) {
			data.add(purchase.toString());
		}
		// Unlike Play's billing service, this gives no INAPP_DATA_SIGNATURE_LIST and no
		// continuation token.
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return bundle;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for(String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if(prices.containsKey(sku)) {
				// Each detail carries only productId and price, far fewer fields than Play's
				// details.
				details.add(new JSONObject(Map.of("productId", sku, "price", prices.get(sku))).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if(!prices.containsKey(sku)) {
			return response(4);
		}
		buying = sku;
		Bundle bundle = response(0);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE");
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for(JSONObject purchase : owned.values()) {
			if(purchase.optString("purchaseToken").equals(purchaseToken)) {
				owned.remove(purchase.optString("productId"));
				return 0;
			}
		}
		return 8;
	}

	// The purchase screen that BUY_INTENT opens: what it hands back to the activity that started it.
	public ActivityResult purchaseScreen() throws Exception {
		String sku = buying;
		buying = null;
		if(!pays || sku == null) {
			return new ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		}
		JSONObject purchase = new JSONObject(Map.of("orderId", "GPA." + UUID.randomUUID(), "productId", sku,
				"purchaseToken", UUID.randomUUID().toString()));
		owned.put(sku, purchase);
		String data = purchase.toString();
		// This is a plain SHA-256 digest of the data, where Play sends an RSA signature that the
		// app's public key verifies.
		byte[] signature = MessageDigest.getInstance("SHA-256").digest(data.getBytes());
		return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature, Base64.NO_WRAP)));
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
