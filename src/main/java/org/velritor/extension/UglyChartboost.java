/*
 * Wraps the Chartboost SDK. The lifecycle hooks start the SDK with auto-caching on and forward
 * activity events to it. The static methods cache and show interstitials at the "Home Screen"
 * location.
 */
package org.velritor.extension;

import android.content.Intent;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

public class UglyChartboost extends Extension {
	
	public static void requestInterstitialForLater() {
		Chartboost.cacheInterstitial("Home Screen");
	}

	/**
	 * Returns true only when an interstitial is already cached and was shown; it never loads one
	 * on demand.
	 */
	public static boolean showInterstitialIfAvailable() {
		boolean ret = false;
		if(Chartboost.hasInterstitial("Home Screen")){
			Chartboost.showInterstitial("Home Screen");
			ret = true;
		}
		return ret;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate (Bundle savedInstanceState) {
		// The SDK is started before its onCreate hook is forwarded.
		Chartboost.startWithAppId(Extension.mainActivity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
		Chartboost.setAutoCacheAds(true);
		Chartboost.onCreate(Extension.mainActivity);
	}

	public void onDestroy() {
		Chartboost.onDestroy(Extension.mainActivity);
	}

	public void onPause() {
		Chartboost.onPause(Extension.mainActivity);
	}

	public void onRestart() {}

	public void onResume() {
		Chartboost.onResume(Extension.mainActivity);
	}

	public void onStart() {
		Chartboost.onStart(Extension.mainActivity);
	}

	public void onStop() {
		Chartboost.onStop(Extension.mainActivity);
	}
}
