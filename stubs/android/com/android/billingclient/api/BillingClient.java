// A plain stand-in for Google Play Billing (com.android.billingclient), which is not served by any registry here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

/**
 * The client calls the app makes; newBuilder builds a StandInBillingClient, which connects, owns
 * nothing and sells nothing.
 */
public abstract class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    /**
     * The context is ignored in this stub; the library's builder uses it for the client it builds.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub builds without checks, while the library's build() throws when no listener was
         * set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new StandInBillingClient(listener);
        }
    }

    public abstract BillingResult isFeatureSupported(String feature);

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener);

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public abstract void loadRewardedSku(RewardLoadParams params, RewardResponseListener listener);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);
}
