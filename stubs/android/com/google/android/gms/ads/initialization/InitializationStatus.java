// A plain stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served by any registry here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
