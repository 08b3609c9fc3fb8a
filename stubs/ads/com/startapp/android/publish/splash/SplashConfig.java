/*
 * Stand-in for the ad SDK's splash settings (an ad service is not rebuilt here): it keeps the
 * chosen theme, which the stand-in splash never shows.
 */
package com.startapp.android.publish.splash;

public class SplashConfig {

	public enum Theme {
		BLAZE
	}

	private Theme theme;

	public SplashConfig setTheme(Theme theme) {
		this.theme = theme;
		return this;
	}
}
