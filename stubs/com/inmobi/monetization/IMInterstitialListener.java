// Stand-in for the ad SDK's interstitial listener.
package com.inmobi.monetization;

import java.util.Map;

public interface IMInterstitialListener {
	void onInterstitialLoaded(IMInterstitial ad);
	void onInterstitialFailed(IMInterstitial ad, IMErrorCode code);
	void onShowInterstitialScreen(IMInterstitial ad);
	void onInterstitialInteraction(IMInterstitial ad, Map<String, String> params);
	void onLeaveApplication(IMInterstitial ad);
	void onDismissInterstitialScreen(IMInterstitial ad);
}
