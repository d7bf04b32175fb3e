// Stand-in for the Google Mobile Ads banner size: only the BANNER constant MainActivity names.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * This holds no dimensions; the real BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
