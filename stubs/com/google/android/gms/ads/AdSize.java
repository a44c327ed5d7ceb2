// Stand-in for Google Mobile Ads' banner sizes, which no registry here serves.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
