// Stands in for the Tapjoy SDK's listener of spending.
package com.tapjoy;

public interface TJSpendCurrencyListener {

	void onSpendCurrencyResponse(String currencyName, int balance);

	void onSpendCurrencyResponseFailure(String error);
}
