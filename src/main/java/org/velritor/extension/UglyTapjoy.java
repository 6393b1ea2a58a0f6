/*
 * Wraps the Tapjoy SDK for connecting, loading and showing placements, and for reading, earning
 * and spending virtual currency, with each result posted to a Haxe callback through
 * callbackHandler. init connects, and placement ids requested before the connection succeeds are
 * queued and loaded once it does. Repeatable placements are kept one per id in _placements and
 * reload after each dismissal. Immediate placements are created per call and shown as soon as they
 * are ready. Dismissing any placement triggers a balance request, and earned currency is reported
 * only after a successful connect registers its listener.
 */
package org.velritor.extension;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.velritor.lime.HaxeObject;

public class UglyTapjoy extends Extension {

	private static HaxeObject _callback;
	private static String TAG = "Java_UglyTapjoy";
	/**
	 * Placement ids waiting for a connection, kept without duplicates.
	 */
	private static ArrayList<String> _requestQueue = new ArrayList<String>();
	/**
	 * One placement per id. Entries are never removed, so each id is created at most once.
	 */
	private static Hashtable<String,TJPlacement> _placements = new Hashtable<String,TJPlacement>();

	// ----------------------------------------------------------------------------------

	public static void init(HaxeObject callback, String sdkKey) {

		_callback = callback;
		// A null callback or sdkKey fails setup at once without contacting Tapjoy, and the reason
		// includes both values.
		if(callback == null || sdkKey == null) {
			sendSetupFailureToApp("Android_callback_is_"+callback+"_sdkKey_is_"+sdkKey);
		}
		else {
	        Hashtable<String, Object> connectFlags = createConnectFlags();
	        Tapjoy.setDebugEnabled(false);
	        Tapjoy.connect(mainContext, sdkKey, connectFlags, connectListener);
    	}
    }

    private static TJConnectListener connectListener = new TJConnectListener() {
	    @Override
	    public void onConnectSuccess() {
			log("Tapjoy connect Succeeded");
	    	// Works on a copy and clears the queue first because
	    	// requestRepeatablePlacementForLater can add ids back to _requestQueue when Tapjoy is
	    	// not reported connected. Iterating the live list while it grows would throw, and
	    	// clearing afterwards would drop the re-added ids.
	    	ArrayList<String> queued = new ArrayList<String>();
	    	for (Iterator<String> itr = _requestQueue.iterator(); itr.hasNext();){
	    		queued.add(itr.next());
			}
			_requestQueue.clear();
			for (Iterator<String> itr = queued.iterator(); itr.hasNext();) {
				requestRepeatablePlacementForLater(itr.next());
			}
			sendSetupSuccessToApp();
			// Earned-currency events start only after a successful connect, since the listener is
			// registered here.
			Tapjoy.setEarnedCurrencyListener(_earnedCurrencyListener);
	    }
	    @Override
	    public void onConnectFailure() {
			log("Tapjoy connect Failed");

			// Network state is checked only to choose the failure reason.
			ConnectivityManager cm = (ConnectivityManager) mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean isConnected = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

			if(isConnected) {
				sendSetupFailureToApp("Unknown setup error");
			}
			else {
				sendSetupFailureToApp("No internet connection error");
			}
	    }
 	};

 	// ----------------------------------------------------------------------------------

 	public static void requestImmediatePlacement(String placementId) {
 		if(Tapjoy.isConnected()) {
	    	// Each call builds a new placement that is not kept. The immediate listener shows it
	    	// as soon as its content is ready.
	    	TJPlacement p = new TJPlacement(mainContext, placementId, _immediatePlacementListener);
	    	p.requestContent();
 		}
 		else {
 			sendPlacementFailureToApp();
 		}
 	}

	public static void requestRepeatablePlacementForLater(String placementId) {
		// Loads a placement only once per id and queues the id while disconnected. For example,
		// requesting "A" twice before connecting queues it once and loads it once onConnectSuccess
		// runs.
		if(Tapjoy.isConnected() && !_placements.containsKey(placementId)) {
	    	TJPlacement p = new TJPlacement(mainContext, placementId, _repeatablePlacementListener);
	    	p.requestContent();
	    	_placements.put(placementId, p);
		}
		else if(!_placements.containsKey(placementId) && !_requestQueue.contains(placementId)) {
			_requestQueue.add(placementId);
		}
 	}

 	public static boolean showPlacementIfAvailable(String placementId) {
 		boolean ret = false;
 		if(Tapjoy.isConnected() && _placements.containsKey(placementId)) {
 			TJPlacement p = _placements.get(placementId);
			// Returns true only if the stored placement's content is both available and ready and
			// showContent was called; it never starts a load.
			if(p.isContentAvailable() && p.isContentReady()) {
				p.showContent();
				ret = true;
			}
		}
 		return ret;
 	}
 	public static void showPlacementIfAvailableWithBackup(String placementId, String backupId) {
 		// The backup is tried only when the primary was not shown, and whether either one was
 		// shown is not returned.
 		if(!showPlacementIfAvailable(placementId)) {
 			if(Tapjoy.isConnected() && _placements.containsKey(backupId)) {
 				showPlacementIfAvailable(backupId);
 			}
 		}
 	}

 	// ----------------------------------------------------------------------------------

	private static TJPlacementListener _repeatablePlacementListener = new TJPlacementListener(){
		@Override
		public void onContentDismiss(TJPlacement placement) {
			// Reloading on dismiss keeps the stored placement showable for the next call, and the
			// balance request sends the app the balance after each view.
			requestBalance();
			placement.requestContent();
		}
		@Override
		public void onRequestSuccess(TJPlacement placement) {}
		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {}
		@Override
		public void onContentReady(TJPlacement placement) {}
		@Override
		public void onContentShow(TJPlacement placement) {}
		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {}
		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {}
	};

	// ----------------------------------------------------------------------------------

	private static TJPlacementListener _immediatePlacementListener = new TJPlacementListener(){
		@Override
		public void onRequestSuccess(TJPlacement placement) {
			// A request that succeeds without available content counts as a failure.
			if(!placement.isContentAvailable()) {
				sendPlacementFailureToApp();
			}			
		}
		@Override
		public void onRequestFailure(TJPlacement placement, TJError error) {
			sendPlacementFailureToApp();
		}
		@Override
		public void onContentReady(TJPlacement placement) {
			// Success is reported when the content is shown, not when the request succeeds.
			placement.showContent();
			sendPlacementSuccessToApp();
		}
		@Override
		public void onContentDismiss(TJPlacement placement) {
			requestBalance();
		}
		@Override
		public void onContentShow(TJPlacement placement) {}
		@Override
		public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {}
		@Override
		public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {}
	};

	// ----------------------------------------------------------------------------------
 
	public static void requestBalance() {
    	// The pending event is posted before the SDK call, so the app sees it before the balance
    	// or its failure.
    	sendCurrencyBalancePendingToApp();
		Tapjoy.getCurrencyBalance(_currencyBalanceListener);
	}

	private static TJGetCurrencyBalanceListener _currencyBalanceListener = new TJGetCurrencyBalanceListener() {
		@Override
	    public void onGetCurrencyBalanceResponse(String currencyName, int balance) {
        	log("getCurrencyBalance returned " + currencyName + ":" + balance);
        	// Only the balance is forwarded; the currency name is dropped.
        	sendCurrencyBalanceToApp(balance);
	    }
	    @Override
	    public void onGetCurrencyBalanceResponseFailure(String error) {
			log("getCurrencyBalance error: " + error);
			sendCurrencyBalanceFailureToApp();
	    }
	};

	private static TJEarnedCurrencyListener _earnedCurrencyListener = new TJEarnedCurrencyListener() {
	    @Override
	    public void onEarnedCurrency(String currencyName, int amount)
	    {
	        log("You've just earned " + amount + " " + currencyName);
	        sendCurrencyEarnedToApp(amount);
	    };
	};

	public static void spendCurrency(int amount) {
    	// The outcome arrives through _spendCurrencyListener; the new balance it receives is not
    	// forwarded.
    	Tapjoy.spendCurrency(amount, _spendCurrencyListener);
	}

	private static TJSpendCurrencyListener _spendCurrencyListener = new TJSpendCurrencyListener() {
        @Override
        public void onSpendCurrencyResponse(String currencyName, int balance) {
            sendSpendingSuccessToApp();
        }
        @Override
        public void onSpendCurrencyResponseFailure(String error) {
            sendSpendingFailureToApp(error);
        }
    };

	// ----------------------------------------------------------------------------------

	private static void sendSetupSuccessToApp() {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onSetupSuccess" ,new Object[]{});
		}});
	}

	private static void sendSetupFailureToApp(final String reason) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onSetupFailure" ,new Object[]{reason});
		}});
	}

	private static void sendPlacementSuccessToApp() {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onPlacementSuccess" ,new Object[]{});
		}});
	}

	private static void sendPlacementFailureToApp() {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onPlacementFailure" ,new Object[]{});
		}});
	}

	private static void sendCurrencyEarnedToApp(final int amount) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onCurrencyEarned" ,new Object[]{amount});
		}});
	}

	private static void sendCurrencyBalanceToApp(final int amount) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onCurrencyBalance" ,new Object[]{amount});
		}});
	}

	private static void sendCurrencyBalanceFailureToApp() {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onCurrencyBalanceFailure" ,new Object[]{});
		}});
	}

	private static void sendCurrencyBalancePendingToApp() {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onCurrencyBalancePending" ,new Object[]{});
		}});
	}

	private static void sendSpendingSuccessToApp() {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onSpendingSuccess" ,new Object[]{});
		}});
	}

	private static void sendSpendingFailureToApp(final String reason) {
		callbackHandler.post(new Runnable() { public void run() {
			_callback.call("onSpendingFailure" ,new Object[]{reason});
		}});
	}

	// ----------------------------------------------------------------------------------

	private static Hashtable<String, Object> createConnectFlags() {
	    Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
	    // The flag value is the string "false", not a Boolean.
	    connectFlags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "false");
	    return connectFlags;
	}

	public static boolean isTapjoyConnected() {
		return Tapjoy.isConnected();
	}

	// ----------------------------------------------------------------------------------

	public static void log(String msg) {
	}
	
	// ----------------------------------------------------------------------------------

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate (Bundle savedInstanceState) { }
	public void onDestroy() { }
	public void onPause() {}
	public void onRestart() {}
	public void onResume() {}
	@Override
    public void onStart() {
        super.onStart();
        // Tapjoy is told of the start after the base onStart runs, and of the stop before the base
        // onStop runs.
        Tapjoy.onActivityStart(mainActivity);
    }
    @Override
    public void onStop() {
        Tapjoy.onActivityStop(mainActivity);
        super.onStop();
    }
}
