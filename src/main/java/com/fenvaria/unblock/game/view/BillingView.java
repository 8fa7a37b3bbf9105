/*
 * An overlay view that starts a purchase for a single SKU as soon as it is built. It asks the
 * billing client for that SKU's details, and if exactly one result comes back it launches the
 * billing flow on the main activity and closes itself. When the client is not connected, or the
 * query or launch fails, the failure is logged and the view switches from the progress bar to an
 * error message with a retry button, which restarts the same process. The back-to-puzzle button
 * and the back key close the overlay through the same overlay-stack call.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.b12n.android.AppLog;
import com.b12n.android.Overlay;
import com.b12n.android.OverlayStack;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;

import java.util.Arrays;
import java.util.List;

public class BillingView extends FrameLayout implements Overlay {

    private final MainActivityInterface mainActivityInterface;
    private final BillingClient billingClient;
    private final String sku;
    /**
     * Product type that goes into the details query together with the SKU.
     */
    private final String skuType;

    private final ProgressBar progressBar;
    private final TextView errorMessageLabel;
    private final Button retryButton;

    public BillingView(
            Context context,
            final MainActivityInterface mainActivityInterface,
            BillingClient billingClient,
            String sku,
            String skuType) {
        super(context);

        this.mainActivityInterface = mainActivityInterface;
        this.billingClient = billingClient;
        this.sku = sku;
        this.skuType = skuType;

        // The layout is inflated straight into this FrameLayout, so the lookups below find its
        // children.
        inflate(context, R.layout.billing, this);

        progressBar = findViewById(R.id.progress_bar);
        errorMessageLabel = findViewById(R.id.error_message_label);
        retryButton = findViewById(R.id.retry_button);

        // Retry puts the view back into its loading state before starting over, so the error views
        // never show next to the progress bar.
        retryButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                progressBar.setVisibility(VISIBLE);
                errorMessageLabel.setVisibility(GONE);
                retryButton.setVisibility(GONE);

                launchPurchaseFlow();
            }

        });

        findViewById(R.id.back_to_puzzle_button).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves without buying by closing this overlay through the shared overlay stack.
                mainActivityInterface.getOverlayStack().popAllAbove(BillingView.this, true);
            }

        });

        // The purchase starts during construction, so the view is already loading or in its error
        // state when it is first shown.
        launchPurchaseFlow();
    }

    @Override
    public boolean onBackPressed(OverlayStack overlayStack) {
        // Back is handled like the back-to-puzzle button, and returning true reports the key as
        // used.
        overlayStack.popAllAbove(this, true);
        return true;
    }

    protected void launchPurchaseFlow() {
        // With no connection the error state appears at once and a connection is started with no
        // listener, so nothing retries by itself; the user has to press retry after the client
        // connects.
        if (billingClient.isReady()) {
            final SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(Arrays.asList(sku))
                    .setType(skuType)
                    .build();

            billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // Each check below ends in handleFailure and a return, so the billing flow
                    // launches only when all of them pass.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        handleFailure("querySkuDetailsAsync() failed", billingResult);
                        return;
                    }

                    if (skuDetailsList == null) {
                        handleFailure("SkuDetails list is null", billingResult);
                        return;
                    }

                    // The query names a single SKU, so any result count other than one is treated
                    // as a failure instead of guessing which entry to buy.
                    if (skuDetailsList.size() != 1) {
                        handleFailure("SkuDetails list has unexpected size of " + skuDetailsList.size(), billingResult);
                        return;
                    }

                    SkuDetails skuDetails = skuDetailsList.get(0);

                    AppLog.i("SKU: " + skuDetails.getSku());

                    final BillingResult launchBillingFlowResult = billingClient.launchBillingFlow(
                            mainActivityInterface.getActivity(),
                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());

                    if (launchBillingFlowResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        BillingView.this.handleFailure("launchBillingFlow() failed", launchBillingFlowResult);
                        return;
                    }

                    // After a successful launch the overlay is closed at once; the purchase
                    // outcome goes to the billing client's purchases-updated listener, not to this
                    // view.
                    mainActivityInterface.getOverlayStack().popAllAbove(BillingView.this, true);
                }
            });
        } else {
            handleFailure("billingClient is not ready", null);
            billingClient.startConnection(null);
        }
    }

    /**
     * Adds the response code and debug message to the log only when a result is given; the
     * not-ready case passes null and logs the bare message.
     */
    protected void handleFailure(String message, BillingResult billingResult) {
        AppLog.e(message + (billingResult != null
                ? " (code=" + billingResult.getResponseCode() + ", debugMessage=" + billingResult.getDebugMessage() + ")"
                : ""));

        // Switches to the error state: error message and retry visible, progress bar hidden.
        errorMessageLabel.setVisibility(VISIBLE);
        retryButton.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
    }

}
