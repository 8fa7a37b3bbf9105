// A plain stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served by any registry here.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
