/*
 * Robolectric tests that drive the billing plugin and the ad bridge through the static entry
 * points of InAppBillingManager, RRAndroidPluginActivity and InmobiBridgeAndroid. They read what
 * reached the game from the "Unity" log tag, which the UnityPlayer stub writes. Before each test,
 * launch resets static state, points the market's bind intent at the MarketBillingService stub and
 * starts the activity. Answers travel as posted tasks and broadcasts on the main looper, so
 * frame() has to run before results are read.
 */
package com.draderel.subwaysurf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.MarketBillingService;
import com.draderel.inmobi.InmobiBridgeAndroid;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {

	private static final String BILLING = "RRInappBillingCallback.";
	private RRAndroidPluginActivity game;

	/** The market, installed as on a device: unbinding tells it nothing. */
	@Before
	public void launch() {
		// Static state outlives each test, so it is reset; with sPaid false every purchase is
		// cancelled. The stub's order counter is not reset, which is why order ids are matched by
		// pattern.
		InAppBillingManager.sInstance = null;
		MarketBillingService.sPaid = false;
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// bindService for this intent then connects to a real stub binder.
		app.setComponentNameAndServiceForBindServiceForIntent(bind, null, Robolectric.setupService(MarketBillingService.class).onBind(bind));
		app.setUnbindServiceCallsOnServiceDisconnected(false);
		game = Robolectric.setupActivity(RRAndroidPluginActivity.class);
	}

	private static void frame() {
		// Runs the posted callbacks and queued broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void touchAndCloseAd() {
		Dialog ad = ShadowDialog.getLatestDialog();
		((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0).performClick();
		ad.dismiss();
		frame();
	}

	private static List<String> sent() {
		frame();
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).toList();
	}

	/** The example, which `mvn test` leaves out. */
	@Test
	public void example() {
		InAppBillingManager.IsBillingSupported();
		frame();
		// Property values are comma separated; for example, -Dskus=a,b buys a and then b.
		for (String sku : System.getProperty("skus", "coins").split(",")) {
			InAppBillingManager.BuyItem(sku);
			frame();
		}
		InAppBillingManager.RestoreTransactions();
		frame();
		InmobiBridgeAndroid ads = new InmobiBridgeAndroid();
		ads.debugLogsEnabled = true;
		ads.startSession(System.getProperty("appId", "app-1"));
		ads.cacheInterstitial();
		frame();
		if (ads.hasCachedInterstitial()) {
			ads.showInterstitial();
			touchAndCloseAd();
		}
		game.onBackPressed();
		RRAndroidPluginActivity.CloseApplication();
		ShadowLog.getLogs().forEach(item -> System.out.println(item.tag + ": " + item.msg));
	}

	@Test
	public void activityStartsBillingKeepsRunningOnBackAndCloses() {
		assertNotNull(InAppBillingManager.sInstance);
		game.onBackPressed();
		assertFalse(game.isFinishing());
		RRAndroidPluginActivity.CloseApplication();
		assertNull(InAppBillingManager.sInstance);
		assertTrue(game.isFinishing());
	}

	@Test
	public void billingAnswersReachTheGame() {
		assertFalse(InAppBillingManager.BuyItem("coins"));
		InAppBillingManager.IsBillingSupported();
		frame();
		assertTrue(InAppBillingManager.BuyItem("coins"));
		// An empty item id makes the stub answer RESULT_DEVELOPER_ERROR.
		InAppBillingManager.BuyItem("");
		MarketBillingService.sPaid = true;
		// Once paid, the stub stores the order and sends IN_APP_NOTIFY, so the plugin fetches,
		// reports and confirms the purchase.
		InAppBillingManager.BuyItem("coins");
		frame();
		InAppBillingManager.RestoreTransactions();
		// Order o has state 1, canceled; the second order has state 2, refunded, and no ids; the
		// stub never issued n, so confirming it fails.
		game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data",
				"{orders: [{notificationId: n, orderId: o, productId: a, purchaseState: 1}, {purchaseState: 2}]}"));
		frame();
		shadowOf(game.getApplication()).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		List<String> sent = sent();
		assertNotNull(shadowOf(game).getLastIntentSenderRequest());
		// The same purchase message appears twice: once from the purchase, and again when
		// restoring replays the stored order.
		assertTrue(sent.get(3).matches(BILLING + "PurchaseStatePurchased\\(\\d+,coins\\)"));
		assertEquals(List.of(BILLING + "RequestProductCancelled(RESULT_USER_CANCELED)",
				BILLING + "RequestProductFailed(RESULT_DEVELOPER_ERROR)", BILLING + "RequestProductPurchased(coins)",
				sent.get(3), BILLING + "RestoreFinished(RESULT_OK)", sent.get(3), BILLING + "PurchaseStateCanceled(o,a)",
				BILLING + "PurchaseStateRefunded(,)", BILLING + "ConfirmationFailed(n)",
				BILLING + "RequestProductCancelled(Billing Service Disconnected)"), sent);
	}

	@Test
	public void interstitialIsCachedShownTouchedAndClosedOrFailsWithoutAppId() {
		InmobiBridgeAndroid ads = new InmobiBridgeAndroid();
		ads.startSession("app-1");
		ads.cacheInterstitial();
		assertTrue(ads.hasCachedInterstitial());
		ads.showInterstitial();
		touchAndCloseAd();
		// Dismissing returns the stub to INIT, and the assertion below expects no message from the
		// next showInterstitial.
		assertFalse(ads.hasCachedInterstitial());
		ads.showInterstitial();
		ads.startSession("");
		ads.cacheInterstitial();
		String ad = "InmobiBridgeReceiver.callback_did";
		assertEquals(List.of(ad + "CacheInterstitial()", ad + "ShowInterstitial()", ad + "ClickInterstitial({clicked=ad})",
				ad + "DismissInterstitial()", ad + "FailToLoadInterstitial(INVALID_REQUEST)"), sent());
	}
}
