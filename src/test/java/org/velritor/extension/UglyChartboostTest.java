/*
 * Checks that a requested Chartboost interstitial shows and is loaded again after showing, and
 * that destroy drops it. Each test builds its own Host with no billing store, which runs the
 * create, start and resume steps again.
 */
package org.velritor.extension;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UglyChartboostTest {

	@Test
	public void requestedInterstitialIsShown() {
		new Host(null);
		assertFalse(UglyChartboost.showInterstitialIfAvailable());
		UglyChartboost.requestInterstitialForLater();
		assertTrue(UglyChartboost.showInterstitialIfAvailable());
	}

	@Test
	public void startedWithAutoCachingTheNextInterstitialIsLoaded() {
		new Host(null);
		UglyChartboost.requestInterstitialForLater();
		assertTrue(UglyChartboost.showInterstitialIfAvailable());
		// The second show also succeeds, because auto-caching reloads the location after each
		// show.
		assertTrue(UglyChartboost.showInterstitialIfAvailable());
	}

	@Test
	public void nothingIsShownAfterDestroy() {
		Host host = new Host(null);
		UglyChartboost.requestInterstitialForLater();
		host.stop();
		host.destroy();
		assertFalse(UglyChartboost.showInterstitialIfAvailable());
	}
}
