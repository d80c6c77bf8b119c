// Stand-in for the ad SDK's interstitial: it loads at once; a plain dialog stands for the ad.
package com.inmobi.monetization;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;

import java.util.Map;

public class IMInterstitial {

	public enum State { INIT, READY, ACTIVE }

	private final Activity activity;
	private final String appId;
	private IMInterstitialListener listener;
	private State state = State.INIT;

	public IMInterstitial(Activity activity, String appId) {
		this.activity = activity;
		this.appId = appId;
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		this.listener = listener;
	}

	public State getState() {
		return state;
	}

	public void loadInterstitial() {
		// Only an empty app id fails here; the ad SDK can also fail a load for network or fill
		// reasons.
		if (appId.isEmpty()) {
			listener.onInterstitialFailed(this, IMErrorCode.INVALID_REQUEST);
		} else {
			state = State.READY;
			listener.onInterstitialLoaded(this);
		}
	}

	public void show() {
		state = State.ACTIVE;
		Button ad = new Button(activity);
		ad.setText("Ad");
		ad.setOnClickListener(view -> {
			listener.onInterstitialInteraction(this, Map.of("clicked", "ad"));
			listener.onLeaveApplication(this);
		});
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(ad);
		dialog.setOnDismissListener(view -> {
			state = State.INIT;
			listener.onDismissInterstitialScreen(this);
		});
		dialog.show();
		listener.onShowInterstitialScreen(this);
	}
}
