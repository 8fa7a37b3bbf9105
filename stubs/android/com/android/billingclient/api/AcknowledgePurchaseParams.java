// A plain stand-in for Google Play Billing (com.android.billingclient), which is not served by any registry here.
package com.android.billingclient.api;

import lombok.Builder;

@Builder(builderMethodName = "newBuilder", builderClassName = "Builder", setterPrefix = "set")
public final class AcknowledgePurchaseParams {
    private final String purchaseToken;
}
