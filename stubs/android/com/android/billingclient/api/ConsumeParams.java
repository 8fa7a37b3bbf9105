// A plain stand-in for Google Play Billing (com.android.billingclient), which is not served by any registry here.
package com.android.billingclient.api;

import lombok.Builder;
import lombok.Getter;

@Builder(builderMethodName = "newBuilder", builderClassName = "Builder", setterPrefix = "set")
@Getter
public final class ConsumeParams {
    private final String purchaseToken;
}
