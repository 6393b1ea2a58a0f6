// Stands in for the Tapjoy SDK and its offer service, which no registry serves: it keeps the connection, whether an
// activity is started, and the user's balance in one currency, credited only by creditCompletedOffer.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {

	private static final String CURRENCY = "coins";
	private static boolean connected;
	static boolean activityStarted;
	private static int balance;
	private static int balanceAnswered;
	private static TJEarnedCurrencyListener earnedCurrencyListener;

	public static void setDebugEnabled(boolean enabled) {}

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, TJConnectListener listener) {
		// Answers at once and fails only for a blank key; the SDK connects over the network.
		connected = !sdkKey.trim().isEmpty();
		if(connected) {
			listener.onConnectSuccess();
		}
		else {
			listener.onConnectFailure();
		}
	}

	public static boolean isConnected() {
		return connected;
	}

	public static void onActivityStart(Activity activity) {
		activityStarted = true;
	}

	public static void onActivityStop(Activity activity) {
		activityStarted = false;
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
		earnedCurrencyListener = listener;
	}

	// What the offer server does once the user completes an offer: the example or a test calls it.
	public static void creditCompletedOffer(int amount) {
		balance += amount;
	}

	public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
		if(!connected) {
			listener.onGetCurrencyBalanceResponseFailure("Not connected");
			return;
		}
		if(balance > balanceAnswered && earnedCurrencyListener != null) {
			earnedCurrencyListener.onEarnedCurrency(CURRENCY, balance - balanceAnswered);
		}
		balanceAnswered = balance;
		listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
	}

	public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
		if(!connected) {
			listener.onSpendCurrencyResponseFailure("Not connected");
		}
		else if(amount > balance) {
			listener.onSpendCurrencyResponseFailure("Balance too low");
		}
		else {
			balance -= amount;
			balanceAnswered = balance;
			listener.onSpendCurrencyResponse(CURRENCY, balance);
		}
	}
}
