/*
 * Forwards each overridden BillingClient method to the client passed to the Lombok-generated
 * constructor, returning its result unchanged and adding no checks, retries or logging of its own.
 * The wrapper holds no state beyond that client, so connection state, readiness and pending
 * callbacks all live in the wrapped instance. Because the class is not final, a subclass can
 * override single calls and inherit forwarding for the rest. Listeners are handed through as is,
 * so every asynchronous response reaches the caller straight from the wrapped client.
 */
package com.fenvaria.unblock.util;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.RewardLoadParams;
import com.android.billingclient.api.RewardResponseListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import lombok.RequiredArgsConstructor;

/**
 * A wrapper around {@link BillingClient} that delegates every call to the wrapped client.
 */
@RequiredArgsConstructor
public class BillingClientWrapper extends BillingClient {
    /**
     * Set once at construction and never replaced; a null client makes each forwarded call throw
     * NullPointerException.
     */
    private final BillingClient wrapped;

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return wrapped.isFeatureSupported(feature);
    }

    @Override
    public boolean isReady() {
        return wrapped.isReady();
    }

    /**
     * The caller's listener receives the wrapped client's setup and disconnect callbacks directly,
     * so isReady and later calls reflect that connection.
     */
    @Override
    public void startConnection(BillingClientStateListener billingClientStateListener) {
        wrapped.startConnection(billingClientStateListener);
    }

    @Override
    public void endConnection() {
        wrapped.endConnection();
    }

    /**
     * A failed BillingResult, for example when the flow cannot start, reaches the caller exactly
     * as the wrapped client returns it.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        return wrapped.launchBillingFlow(activity, params);
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        wrapped.launchPriceChangeConfirmationFlow(activity, params, listener);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Synchronous call: the PurchasesResult object comes straight from the wrapped client
        // without filtering.
        return wrapped.queryPurchases(skuType);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        wrapped.querySkuDetailsAsync(params, listener);
    }

    @Override
    public void consumeAsync(ConsumeParams consumeParams, ConsumeResponseListener listener) {
        wrapped.consumeAsync(consumeParams, listener);
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        wrapped.queryPurchaseHistoryAsync(skuType, listener);
    }

    @Override
    public void loadRewardedSku(RewardLoadParams rewardLoadParams, RewardResponseListener rewardResponseListener) {
        wrapped.loadRewardedSku(rewardLoadParams, rewardResponseListener);
    }

    /**
     * Acknowledgement result arrives only through the given listener; nothing here waits for it or
     * records it.
     */
    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams acknowledgePurchaseParams,
                                    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener) {
        wrapped.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }
}
