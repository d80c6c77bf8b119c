/*
 * Starts billing when the Unity activity is created, ignores the back button, and gives Unity a
 * static call that stops billing and then closes the app.
 */
package com.draderel.subwaysurf;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.draderel.unityutilities.UnityPluginActivity;
import com.unity3d.player.UnityPlayer;

public class RRAndroidPluginActivity extends UnityPluginActivity
{
	private static final String TAG = "RRAndroidPluginActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate, so billing is set up once the base activity exists; repeat
		// creations reuse the first instance.
		InAppBillingManager.Init(this);

		Log.d(TAG, "AndroidBilling: onCreate called!");

	}

    public static void CloseApplication() {
    	InAppBillingManager.Stop();
        // Billing is stopped before the activity finishes, so the service is unbound first.
        UnityPlayer.currentActivity.finish();
    }
	@Override
	public void onBackPressed() {
		// The back button is consumed and does nothing.
		return;// Do nothing
	} 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "AndroidBilling: onActivityResult");
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "AndroidBilling: onDestroy");
		super.onDestroy();
	}
}
