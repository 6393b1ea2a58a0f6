// Stands in for the Chartboost SDK and its ad service, which no registry serves: it keeps the session, whether the
// activity is resumed and the interstitials loaded at each location; a shown one is a printed line.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {

	private static Activity session;
	private static boolean resumed;
	private static boolean autoCache;
	private static final Set<String> loaded = new HashSet<String>();

	public static void startWithAppId(Activity activity, String appId, String appSignature) {
		session = activity;
		loaded.clear();
	}

	public static void setAutoCacheAds(boolean autoCacheAds) {
		autoCache = autoCacheAds;
	}

	public static void onCreate(Activity activity) {}
	public static void onStart(Activity activity) {}
	public static void onStop(Activity activity) {}

	public static void onResume(Activity activity) {
		resumed = true;
	}

	public static void onPause(Activity activity) {
		resumed = false;
	}

	public static void onDestroy(Activity activity) {
		session = null;
		resumed = false;
		loaded.clear();
	}

	/**
	 * Loads at once, unlike the SDK, which loads over the network.
	 */
	public static void cacheInterstitial(String location) {
		if(session != null) {
			loaded.add(location);
		}
	}

	public static boolean hasInterstitial(String location) {
		return loaded.contains(location);
	}

	public static void showInterstitial(String location) {
		if(resumed && loaded.remove(location)) {
			System.out.println("Chartboost interstitial shown at " + location);
			if(autoCache) {
				cacheInterstitial(location);
			}
		}
	}
}
