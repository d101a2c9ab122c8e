/*
 * Robolectric tests drive the HelloCpp activity through its static entry points (interstitial,
 * banner visibility, in-app purchase, sharing) and check what shows on screen, in toasts, in
 * started intents and in coins credited to the game. The shadow replaces inappSuccess, so amounts
 * that would reach the native game are collected in a static list instead. Billing state lives in
 * static fields of the OpenIabHelper stub, so the @Before step resets it, and each test connects a
 * store itself only when it needs one. Every test builds the activity through start before making
 * its static calls.
 */
package com.talrono.superkitesfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.onepf.oms.OpenIabHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HelloCppTest.ShadowHelloCpp.class)
public class HelloCppTest {

	/** Stands in for the native game, which HelloCpp credits through inappSuccess. */
	@Implements(HelloCpp.class)
	public static class ShadowHelloCpp extends ShadowActivity {
		/**
		 * Static because the shadowed method is static; it outlives each test, so noStore clears
		 * it before every test.
		 */
		static final List<Integer> credited = new ArrayList<Integer>();

		@Implementation
		protected static void inappSuccess(int cash) {
			// Only records the amount; no game code runs.
			credited.add(cash);
		}
	}

	@Before
	public void noStore() {
		// With no store, the stub reports a failed setup and pays for no purchase. This also
		// undoes any store a previous test connected, since that state is static.
		OpenIabHelper.connectStore(null, false);
		ShadowHelloCpp.credited.clear();
	}

	private static HelloCpp start() {
		// setup() takes the activity through create, start and resume, so its views are laid out
		// before the test inspects them.
		return Robolectric.buildActivity(HelloCpp.class).setup().get();
	}

	private static AdView banner(HelloCpp activity) {
		// Relies on the banner being the first child added to the content frame.
		return (AdView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startPutsALoadedBannerOnScreen() {
		AdView banner = banner(start());
		assertEquals(View.VISIBLE, banner.getVisibility());
		// The AdView stub sets a background only when loadAd runs after an ad unit id was set, so
		// a non-null background shows that both steps happened.
		assertNotNull(banner.getBackground());
	}

	@Test
	public void adsShowsTheLoadedInterstitial() {
		start();
		HelloCpp.ads();
		// The InterstitialAd stub shows a Dialog, which Robolectric records as the latest dialog.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void hideAndShowBanner() {
		AdView banner = banner(start());
		HelloCpp.hideBanner();
		assertEquals(View.GONE, banner.getVisibility());
		HelloCpp.showBanner();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	@Test
	public void inappCreditsOnlyPaidCoinPurchases() {
		// Connected and paying: the stub's purchase flow succeeds and returns a Purchase carrying
		// the SKU.
		OpenIabHelper.connectStore("com.google.play", true);
		start();
		HelloCpp.inapp("com.kites.coins4500", 4500);
		// The stub pays for any SKU, so only HelloCpp's own check can keep this 100 out of the
		// credited list.
		HelloCpp.inapp("com.kites.unknown", 100);
		// Still connected but no longer paying, so this 2000 purchase fails.
		OpenIabHelper.connectStore("com.google.play", false);
		HelloCpp.inapp("com.kites.coins2000", 2000);
		// Traced: 4500 is paid and known, 100 is unknown, 2000 is unpaid, which leaves [4500].
		assertEquals(List.of(4500), ShadowHelloCpp.credited);
	}

	@Test
	public void inappWithoutStoreSaysBillingIsNotSupported() {
		start();
		// noStore left no store connected, so billing setup failed when the activity started.
		HelloCpp.inapp("com.kites.coins2000", 2000);
		assertEquals("Inapp Billing is not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowHelloCpp.credited.isEmpty());
	}

	@Test
	public void tweetShareAndMailOfferTheStoreLink() {
		HelloCpp activity = start();
		HelloCpp.tweet("msg");
		HelloCpp.share("type", "obj", "title", "desc", "caption");
		HelloCpp.mail();
		// Each of the three calls starts one chooser, and getNextStartedActivity takes them off in
		// the order they were started.
		for (int i = 0; i < 3; i++) {
			Intent chooser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
			// The chooser wraps the actual SEND intent in EXTRA_INTENT.
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertEquals("text/plain", send.getType());
			assertEquals("https://play.google.com/store/apps/details?id=com.talrono.superkitesfree",
					send.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
