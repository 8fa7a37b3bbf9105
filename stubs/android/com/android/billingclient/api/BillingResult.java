// A plain stand-in for Google Play Billing (com.android.billingclient), which is not served by any registry here.
package com.android.billingclient.api;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;
}
