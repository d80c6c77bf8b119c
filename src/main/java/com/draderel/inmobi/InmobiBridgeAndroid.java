/*
 * Connects InMobi interstitial ads to a Unity game. Unity calls startSession, then
 * cacheInterstitial, hasCachedInterstitial and showInterstitial, and this class, registered as the
 * ad listener, reports the SDK's events back through UnityPlayer.UnitySendMessage to the receiver
 * object named below. Every method except startSession reads _inmobiInstance, so startSession's
 * UI-thread task must have run before they are called. SDK work is posted to the activity's UI
 * thread, while the state checks run on whatever thread calls in.
 */
package com.draderel.inmobi;

import android.util.Log;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class InmobiBridgeAndroid implements IMInterstitialListener {

	/**
	 * Public so the caller can switch it on; while false, log writes nothing.
	 */
	public boolean debugLogsEnabled = false;
	
	private void log(String msg) {
		if (debugLogsEnabled)
			Log.i("InmobiBridgeAndroid", "InmobiBridgeAndroid: " + msg);
	}
	
	public InmobiBridgeAndroid() {}
	
	/**
	 * Assigned only inside startSession's UI-thread task and stays null until that task runs.
	 */
	IMInterstitial _inmobiInstance;
	
	/**
	 * Name of the Unity GameObject that receives every callback; the CALLBACK_ strings below are
	 * the method names invoked on it.
	 */
	final private String INMOBI_BRIDGE_CALLBACK_RECEIVER_NAME = "InmobiBridgeReceiver";
	
	final private String CALLBACK_didCacheInterstitial = "callback_didCacheInterstitial";

	final private String CALLBACK_didFailToLoadInterstitial = "callback_didFailToLoadInterstitial";
	
	final private String CALLBACK_didDismissInterstitial = "callback_didDismissInterstitial";
	
	final private String CALLBACK_didShowInterstitial = "callback_didShowInterstitial";
 
	final private String CALLBACK_didClickInterstitial = "callback_didClickInterstitial";

	public void startSession(final String appId) {
		// The SDK is initialized before the interstitial is built from the same appId, and the
		// listener is this bridge, so load, show, dismiss and click events come back to the
		// overrides below.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            
			@Override
			public void run()
			{
				log("init: " + appId);
	
				InMobi.initialize(UnityPlayer.currentActivity, appId);		
				
	            _inmobiInstance = new IMInterstitial(UnityPlayer.currentActivity, appId);
	            _inmobiInstance.setIMInterstitialListener(InmobiBridgeAndroid.this);
			}
		});
	}
	

	public boolean hasCachedInterstitial() {
		// Only reads the current state and does not start a load, so it stays false until a
		// cacheInterstitial load has reached READY.
		boolean hasCached = _inmobiInstance.getState() == IMInterstitial.State.READY;
		log ("hasCachedInterstitial? " + hasCached + " inmobiInstance: "+_inmobiInstance.hashCode());
		return hasCached;
	}
	
	public void showInterstitial() {
		log("showInterstitial");
		// The state is checked on the calling thread and only show() is posted; if the ad is not
		// READY the call does nothing and sends no callback.
		if (_inmobiInstance.getState() == IMInterstitial.State.READY)
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_inmobiInstance.show();
				}
			});
		}
	}
	
	public void cacheInterstitial() {
		log("cacheInterstitial");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The outcome arrives later through onInterstitialLoaded or onInterstitialFailed,
				// not as a return value.
				_inmobiInstance.loadInterstitial();
			}
		});
		
	}

	@Override
	public void onDismissInterstitialScreen(IMInterstitial interstitial) {
		log("onDismissInterstitialScreen");
		// UnitySendMessage needs a string argument, so events with no data pass an empty one.
		UnityPlayer.UnitySendMessage(INMOBI_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didDismissInterstitial, "");
	}

	@Override
	public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode) {
		log("onInterstitialFailed: " + errorCode);
		UnityPlayer.UnitySendMessage(INMOBI_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didFailToLoadInterstitial, errorCode.toString());
	}


	@Override
	public void onInterstitialInteraction(IMInterstitial interstitial,
			Map<String, String> params) {
		log("onInterstitialInteraction");
		// Unity receives the click parameters only as the map's toString text.
		UnityPlayer.UnitySendMessage(INMOBI_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didClickInterstitial, params.toString());
	}

	@Override
	public void onInterstitialLoaded(IMInterstitial interstitial) {
		log("onInterstitialLoaded");
		UnityPlayer.UnitySendMessage(INMOBI_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didCacheInterstitial, "");
	}

	@Override
	public void onLeaveApplication(IMInterstitial interstitial) {
		// Only logged; Unity gets no message for this event.
		log("onLeaveApplication");
	}

	@Override
	public void onShowInterstitialScreen(IMInterstitial interstitial) {
		log("onShowInterstitialScreen");
		UnityPlayer.UnitySendMessage(INMOBI_BRIDGE_CALLBACK_RECEIVER_NAME, CALLBACK_didShowInterstitial, "");
	}
}
