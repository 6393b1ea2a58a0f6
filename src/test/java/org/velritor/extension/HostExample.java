/*
 * Runs all three extensions in one Host, one after another, and prints each query's answer through
 * say. Each heard() call matters for what it does, not what it returns: it idles the main looper
 * so the queued callbacks reach the game, which prints them. The store is never set to pay, so the
 * no_ads purchase screen answers RESULT_CANCELED, and hasPurchasedItem(no_ads) is printed before
 * and after a consume of something never bought.
 */
package org.velritor.extension;

import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayBillingStore;
import com.tapjoy.Tapjoy;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: the Lime host runs the three extensions and the game calls each of their jobs. It asserts nothing;
// run it with mvn -B test -Dtest=HostExample and read what the game heard.
@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		// Only coins and no_ads get prices, so the gems lookup shows what UglyIAP answers for a
		// product the store doesn't list.
		PlayBillingStore store = new PlayBillingStore(RuntimeEnvironment.getApplication(), Map.of("coins", "$1.99", "no_ads", "$2.99"));
		Host host = new Host(store);

		UglyChartboost.requestInterstitialForLater();
		say("UglyChartboost.showInterstitialIfAvailable()", UglyChartboost.showInterstitialIfAvailable());

		UglyIAP.init(host.game, new String[] { "coins", "no_ads", "gems" });
		host.heard();
		say("UglyIAP.hasPurchasedItem(no_ads)", UglyIAP.hasPurchasedItem("no_ads"));
		say("UglyIAP.getItemPrice(coins)", UglyIAP.getItemPrice("coins"));
		say("UglyIAP.getItemPrice(gems)", UglyIAP.getItemPrice("gems"));
		UglyIAP.requestItemPurchase("no_ads");
		host.purchaseScreen(store);
		host.heard();
		UglyIAP.consumePurchase("no_ads");
		host.heard();
		say("UglyIAP.hasPurchasedItem(no_ads) after consumePurchase(no_ads)", UglyIAP.hasPurchasedItem("no_ads"));

		// This is queued before init, so the video placement can load once Tapjoy connects.
		UglyTapjoy.requestRepeatablePlacementForLater("video");
		UglyTapjoy.init(host.game, "example-sdk-key");
		host.heard();
		say("UglyTapjoy.isTapjoyConnected()", UglyTapjoy.isTapjoyConnected());
		UglyTapjoy.requestImmediatePlacement("offerwall");
		host.heard();
		say("UglyTapjoy.showPlacementIfAvailable(video)", UglyTapjoy.showPlacementIfAvailable("video"));
		UglyTapjoy.showPlacementIfAvailableWithBackup("interstitial", "video");
		host.heard();
		// With the stub's balance at 0, crediting 25 makes the next balance report 25 as earned;
		// spending 10 leaves 15, and then 1000 fails as too much.
		Tapjoy.creditCompletedOffer(25);
		UglyTapjoy.requestBalance();
		UglyTapjoy.spendCurrency(10);
		UglyTapjoy.spendCurrency(1000);
		host.heard();

		host.stop();
		host.destroy();
		// After destroy, the billing connection should be among the unbound ones.
		say("billing services unbound", shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	private static void say(String call, Object value) {
		System.out.println(call + " = " + value);
	}
}
