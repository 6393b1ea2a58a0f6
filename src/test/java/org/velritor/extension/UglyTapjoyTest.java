/*
 * Runs UglyTapjoy against the Tapjoy stub, which connects for any key that is not blank after
 * trim. So connect() with sdk-key succeeds, while a single space fails. Placements, balance and
 * spending are checked through the callbacks that heard() drains after each step.
 */
package org.velritor.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.tapjoy.Tapjoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UglyTapjoyTest {

	private final Host host = new Host(null);

	private void connect() {
		UglyTapjoy.init(host.game, "sdk-key");
		assertEquals("[onSetupSuccess[]]", host.heard());
		assertTrue(UglyTapjoy.isTapjoyConnected());
	}

	@Test
	public void setupFailures() {
		UglyTapjoy.init(host.game, null);
		// A null key never reaches connect; the failure message names it instead.
		assertTrue(host.heard().endsWith("_sdkKey_is_null]]"));
		UglyTapjoy.init(host.game, " ");
		assertEquals("[onSetupFailure[Unknown setup error]]", host.heard());
		ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Once the shadow reports no active network, the same blank key reports a missing
		// connection instead of an unknown error.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		UglyTapjoy.init(host.game, " ");
		assertEquals("[onSetupFailure[No internet connection error]]", host.heard());
		assertFalse(UglyTapjoy.isTapjoyConnected());
	}

	@Test
	public void immediatePlacementIsShown() {
		UglyTapjoy.init(host.game, " ");
		host.heard();
		UglyTapjoy.requestImmediatePlacement("immediate");
		// Before connecting, the stub placement's request fails, so the game hears a placement
		// failure with no arguments.
		assertEquals("[onPlacementFailure[]]", host.heard());
		connect();
		UglyTapjoy.requestImmediatePlacement("immediate");
		assertTrue(host.heard().endsWith("onPlacementSuccess[]]"));
	}

	@Test
	public void placementQueuedBeforeConnectingIsShownAndRequestedAgain() {
		UglyTapjoy.init(host.game, " ");
		host.heard();
		UglyTapjoy.requestRepeatablePlacementForLater("queued");
		// A placement queued before connecting has no content yet; it loads once connect succeeds.
		assertFalse(UglyTapjoy.showPlacementIfAvailable("queued"));
		connect();
		assertTrue(UglyTapjoy.showPlacementIfAvailable("queued"));
		assertTrue(host.heard().startsWith("[onCurrencyBalancePending[], onCurrencyBalance["));
		// A repeatable placement is requested again after showing, so it is available a second
		// time.
		assertTrue(UglyTapjoy.showPlacementIfAvailable("queued"));
	}

	@Test
	public void backupPlacementIsShownWhenTheFirstIsNotLoaded() {
		connect();
		UglyTapjoy.requestRepeatablePlacementForLater("backup");
		// unloaded was never requested, so the backup placement is the one shown, and its balance
		// callbacks follow.
		UglyTapjoy.showPlacementIfAvailableWithBackup("unloaded", "backup");
		assertTrue(host.heard().startsWith("[onCurrencyBalancePending[]"));
	}

	@Test
	public void earnedCurrencyIsToldWithTheBalance() {
		connect();
		UglyTapjoy.requestBalance();
		// The balance is read first rather than assumed to be zero. The regex keeps the last
		// bracketed number: from …onCurrencyBalance[15]] it takes 15. After crediting 7, the
		// expected balance is 22, and onCurrencyEarned[7] is the difference since the last answer.
		String balance = host.heard().replaceAll(".*\\[(\\d+)]]$", "$1");
		Tapjoy.creditCompletedOffer(7);
		UglyTapjoy.requestBalance();
		assertEquals("[onCurrencyBalancePending[], onCurrencyEarned[7], onCurrencyBalance[" + (Integer.parseInt(balance) + 7) + "]]", host.heard());
	}

	@Test
	public void spendingTakesNoMoreThanTheBalance() {
		connect();
		Tapjoy.creditCompletedOffer(10);
		UglyTapjoy.spendCurrency(10);
		// After spending 10 of the 10 just credited, Integer.MAX_VALUE is more than any balance,
		// so this spend fails.
		UglyTapjoy.spendCurrency(Integer.MAX_VALUE);
		assertEquals("[onSpendingSuccess[], onSpendingFailure[Balance too low]]", host.heard());
	}

	@Test
	public void noContentIsShownWhileStopped() {
		connect();
		UglyTapjoy.requestRepeatablePlacementForLater("stopped");
		host.stop();
		// While stopped, the stub shows no content, so the game hears no callbacks at all.
		UglyTapjoy.showPlacementIfAvailable("stopped");
		assertEquals("[]", host.heard());
	}
}
