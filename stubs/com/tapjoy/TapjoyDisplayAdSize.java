package com.tapjoy;

/**
 * Stand-in for the Tapjoy ad SDK's banner sizes: "width x height" in pixels, as setBannerAdSize reads them.
 */
public class TapjoyDisplayAdSize {

	public static final String TJC_AD_BANNERSIZE_640X100 = "640x100";
}
