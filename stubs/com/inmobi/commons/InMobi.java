// Stand-in for the ad SDK's entry point.
package com.inmobi.commons;

import android.app.Activity;

public class InMobi {

	public static void initialize(Activity activity, String appId) {
	}
}
