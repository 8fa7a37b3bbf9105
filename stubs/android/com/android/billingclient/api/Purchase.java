// A plain stand-in for Google Play Billing (com.android.billingclient), which is not served by any registry here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A purchase read from its JSON: productId, purchaseToken, purchaseState (a PurchaseState value,
 * PURCHASED when absent) and acknowledged.
 */
public final class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    @Getter
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static final class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;
    }

    private final JSONObject json;

    public Purchase(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return json.optInt("purchaseState", PurchaseState.PURCHASED);
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged");
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
