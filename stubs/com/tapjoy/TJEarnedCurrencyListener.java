// Stands in for the Tapjoy SDK's listener of earned currency.
package com.tapjoy;

public interface TJEarnedCurrencyListener {

	void onEarnedCurrency(String currencyName, int amount);
}
