// A plain stand-in for Google Play Billing (com.android.billingclient), which is not served by any registry here.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.RequiredArgsConstructor;

/**
 * Connects at once, owns nothing and sells nothing: every purchase flow fails with
 * BILLING_UNAVAILABLE and the SKU query finds no details. Callbacks run on the main looper.
 */
@RequiredArgsConstructor
class StandInBillingClient extends BillingClient {
    /**
     * What queryPurchases answers: empty, and nothing in the app fills it; a test in this package
     * may add a Purchase to play a paying user. consumeAsync removes the consumed one.
     */
    static final List<Purchase> purchases = new CopyOnWriteArrayList<>();

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private static final BillingResult UNAVAILABLE =
            new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "Billing is not available in this build");

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return UNAVAILABLE;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            if (stateListener != null) {
                stateListener.onBillingSetupFinished(OK);
            }
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(UNAVAILABLE, null));
        return UNAVAILABLE;
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(purchases));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> listener.onSkuDetailsResponse(OK, new ArrayList<>()));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        purchases.removeIf(p -> p.getPurchaseToken().equals(params.getPurchaseToken()));
        handler.post(() -> listener.onConsumeResponse(OK, params.getPurchaseToken()));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
    }

    @Override
    public void loadRewardedSku(RewardLoadParams params, RewardResponseListener listener) {
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> listener.onAcknowledgePurchaseResponse(OK));
    }
}
