/*
 * Stand-in for the ad SDK's entry point (an ad service is not rebuilt here): init accepts the ids
 * and does nothing, so the app runs with no ads.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {

	public static void init(Context context, String devId, String appId, boolean returnAds) {
	}
}
