/*
 * Runs UglyIAP against a PlayBillingStore that lists only coins at $1.99. Each test first waits
 * for onSetupSuccess through setUp. It then drives purchases either through the store's purchase
 * screen or by handing activity results with request code 1001 straight to the extensions. heard()
 * clears what it returns, so each assertion sees only the callbacks since the previous drain.
 */
package org.velritor.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayBillingStore;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UglyIAPTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own store and Host.
	 */
	private final PlayBillingStore store = new PlayBillingStore(RuntimeEnvironment.getApplication(), Map.of("coins", "$1.99"));
	private final Host host = new Host(store);

	private void setUp(String... productIds) {
		UglyIAP.init(host.game, productIds);
		// Setup must answer with exactly one callback, or the tests that follow would see
		// leftovers.
		assertEquals("[onSetupSuccess[]]", host.heard());
	}

	@Test
	public void setupLoadsThePricesOfListedProducts() {
		setUp("coins", "unlisted");
		assertEquals("$1.99", UglyIAP.getItemPrice("coins"));
		// The store sends no details for unlisted, yet a price still comes back.
		assertEquals("$0.99", UglyIAP.getItemPrice("unlisted"));
	}

	@Test
	public void setupFailsWithoutProductIds() {
		UglyIAP.init(host.game, new String[0]);
		assertEquals("[onSetupFailure[SetupErrorRequestPurchased=0_RequestAvailable=10_productIds_length_is_0]]", host.heard());
	}

	@Test
	public void setupFailsWithoutStore() {
		Host storeless = new Host(null);
		UglyIAP.init(storeless.game, new String[] { "coins" });
		// With a null store, the Host binds no billing service, and setup reports a
		// NullPointerException with response code 9.
		assertTrue(storeless.heard().startsWith("[onSetupFailure[SetupErrorRequestPurchased=9_java.lang.NullPointerException"));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		setUp("coins");
		UglyIAP.requestItemPurchase("coins");
		host.purchaseScreen(store);
		// The store is not set to pay, so its screen answers RESULT_CANCELED with RESPONSE_CODE 1,
		// heard as failed 0_1.
		assertEquals("[onPurchaseFailure[failed 0_1]]", host.heard());
		assertFalse(UglyIAP.hasPurchasedItem("coins"));
	}

	@Test
	public void paidPurchaseIsOwnedUntilConsumed() throws Exception {
		// Paying must be set before the purchase screen answers, because only then does the store
		// record the sku as owned.
		store.setPays(true);
		setUp("coins");
		UglyIAP.requestItemPurchase("coins");
		host.purchaseScreen(store);
		assertTrue(host.heard().startsWith("[onPurchaseSuccess[orderid_GPA."));
		// Setting up again reads ownership back from the store's getPurchases. After the consume,
		// the store drops the sku, so the third setup finds nothing.
		setUp("coins");
		assertTrue(UglyIAP.hasPurchasedItem("coins"));
		UglyIAP.consumePurchase("coins");
		assertEquals("[onConsumePurchaseSuccess[coins]]", host.heard());
		assertFalse(UglyIAP.hasPurchasedItem("coins"));
		setUp("coins");
		assertFalse(UglyIAP.hasPurchasedItem("coins"));
	}

	@Test
	public void purchaseOfUnlistedProductFails() {
		setUp("coins");
		// The store answers getBuyIntent with code 4 for a sku it has no price for.
		UglyIAP.requestItemPurchase("unlisted");
		assertTrue(host.heard().startsWith("[onPurchaseFailure[Purchase Failure - "));
	}

	@Test
	public void purchaseResultsThatAreNoPlayOrderFail() {
		setUp("coins");
		// An orderId without the GPA. prefix is refused as suspicious, and text that is not JSON
		// gives a parse error; neither marks coins as owned.
		host.activityResult(1001, Activity.RESULT_OK, purchaseData("{\"orderId\":\"12345\",\"productId\":\"coins\"}"));
		host.activityResult(1001, Activity.RESULT_OK, purchaseData("no json"));
		assertEquals("[onPurchaseFailure[suspiciousActivity], onPurchaseFailure[parseError no json]]", host.heard());
		assertFalse(UglyIAP.hasPurchasedItem("coins"));
	}

	@Test
	public void consumingWhatTheStoreDoesNotOwnFails() {
		setUp("coins");
		// Purchase token t was never stored, so the store's consumePurchase returns 8 and the
		// consume is heard as a failure.
		host.activityResult(1001, Activity.RESULT_OK, purchaseData("{\"orderId\":\"GPA.1\",\"productId\":\"coins\",\"purchaseToken\":\"t\"}"));
		UglyIAP.consumePurchase("coins");
		assertEquals("[onPurchaseSuccess[orderid_GPA.1], onConsumePurchaseFailure[coins]]", host.heard());
	}

	@Test
	public void destroyUnbindsTheStore() {
		setUp("coins");
		host.stop();
		host.destroy();
		// Destroy must unbind exactly one service connection, the billing one.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	private static Intent purchaseData(String data) {
		// The result has the fields the store's purchase screen sends, minus the signature.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data);
	}
}
