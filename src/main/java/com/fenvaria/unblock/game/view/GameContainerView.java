/*
 * Hosts the puzzle screen with its game-selection, reset, settings and hint buttons, and keeps a
 * banner ad in step with the player's in-app purchases. Purchase state is read by
 * detectPurchaseChanges, which the constructor starts as a loop repeating every 30 seconds; it
 * also runs after billing setup, after purchase updates and after consumes. When billing is not
 * connected, a run schedules a reconnect, and the setup callback of that reconnect runs detection
 * again. Each run writes the purchase flags and prices into the app settings and then adds or
 * removes the banner in adContainer. A banner can only be built after onLayout has recorded a
 * width and the Mobile Ads SDK has reported that it is initialized.
 */
package com.fenvaria.unblock.game.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.b12n.android.AppLog;
import com.b12n.android.Pixels;
import com.b12n.common.util.Lists;
import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.core.GameInfo;
import com.fenvaria.unblock.util.BillingClientWrapper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own billing state listener and purchase listener, so setup, disconnect and purchase
 * updates all come back into this view.
 */
public class GameContainerView extends FrameLayout implements BillingClientStateListener, PurchasesUpdatedListener {
    private static final String REMOVE_ADS_SKU = "remove_ads";
    private static final String BUY_COFFEE_1_SKU = "buy_dev_a_coffee_1";
    private static final String BUY_COFFEE_2_SKU = "buy_dev_a_coffee_2";
    /**
     * Period of the self-rescheduling detection loop; triggerPurchaseDetectionIfNeeded adds one
     * minute to it to get its staleness threshold.
     */
    private static final long PURCHASE_DETECTION_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final MainActivityInterface mainActivityInterface;
    private final GameView gameView;
    private final Button gameSelectionButton;
    private final LinearLayout adContainer;

    private final BillingClient billingClient;
    /**
     * Time of the latest detectPurchaseChanges call, whether or not billing was ready; read by
     * triggerPurchaseDetectionIfNeeded.
     */
    private long lastPurchaseDetectionTimestamp;
    /**
     * Time of the latest purchase query that returned OK; the ads fallback shows ads once this is
     * more than three minutes old.
     */
    private long lastPurchaseQueryTimestamp;
    /**
     * Settings dialog most recently opened, kept so that prices arriving later can refresh it;
     * stays null until the settings button is first pressed.
     */
    private SettingsView lastOpenedSettingsView;
    /**
     * Stays -1 until the first onLayout, and showAds does nothing while it is -1.
     */
    private int lastKnownWidth = -1;
    /**
     * Set by the constructor's Mobile Ads initialization callback; showAds builds no banner before
     * then.
     */
    private boolean adInitialized = false;

    /**
     * Holds the repeat flag of each detectPurchaseChanges call still running, so a nested call
     * with the same flag is dropped, while a true call and a false call can overlap.
     */
    private final Set<Boolean> detectPurchaseChangesInvocations = new HashSet<>();

    public GameContainerView(Context context, MainActivityInterface mainActivityInterface) {
        super(context);
        this.mainActivityInterface = mainActivityInterface;

        // Wraps the billing client so that every startConnection also reports setup and disconnect
        // to this view, whichever listener the caller passed.
        this.billingClient =
                new BillingClientWrapper(
                        BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()) {
                    @Override
                    public void startConnection(BillingClientStateListener billingClientStateListener) {
                        super.startConnection(
                                new BillingClientStateListener() {
                                    @Override
                                    public void onBillingSetupFinished(BillingResult billingResult) {
                                        try {
                                            // The forward is skipped when the caller is this view,
                                            // so its callback does not run twice.
                                            if (billingClientStateListener != null && billingClientStateListener != GameContainerView.this) {
                                                billingClientStateListener.onBillingSetupFinished(billingResult);
                                            }
                                        } finally {
                                            // Placed in finally so this view hears about setup
                                            // even if the caller's listener throws.
                                            GameContainerView.this.onBillingSetupFinished(billingResult);
                                        }
                                    }

                                    @Override
                                    public void onBillingServiceDisconnected() {
                                        try {
                                            if (billingClientStateListener != null && billingClientStateListener != GameContainerView.this) {
                                                billingClientStateListener.onBillingServiceDisconnected();
                                            }
                                        } finally {
                                            GameContainerView.this.onBillingServiceDisconnected();
                                        }
                                    }
                                });
                    }
                };
        // Both timestamps start at construction, so the staleness check and the three-minute ad
        // fallback both count from here.
        this.lastPurchaseDetectionTimestamp = System.currentTimeMillis();
        this.lastPurchaseQueryTimestamp = System.currentTimeMillis();

        inflate(context, R.layout.game_container, this);

        this.gameSelectionButton = findViewById(R.id.game_selection_button);
        this.gameView = findViewById(R.id.game_view);
        this.adContainer = findViewById(R.id.ad_container);

        gameView.setMainActivityInterface(mainActivityInterface);
        // Called only after the views are inflated, because it looks up the player button.
        onPlayerChanged();

        findViewById(R.id.game_selection_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.i("Open GameSelectionView");
                mainActivityInterface.getOverlayStack().push(
                        new GameSelectionView(context, mainActivityInterface, gameView.getGameInfo().getId()));
            }
        });

        findViewById(R.id.reset_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the current puzzle by clearing the turn count, the hint flag and the
                // current state.
                gameView.setGameInfo(gameView.getGameInfo().setTurns(0).setHintUsed(false).setCurrentState(null));
            }
        });

        findViewById(R.id.settings_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lastOpenedSettingsView = new SettingsView(
                        mainActivityInterface,
                        new Runnable() {
                            @Override
                            public void run() {
                                launchRemoveAdsPurchaseFlow();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                launchCoffeePurchaseFlow();
                            }
                        },
                        new Runnable() {
                            // Third action: consumes every in-app purchase the query returns, then
                            // re-runs detection once for each consume response so the flags and
                            // the banner follow.
                            @Override
                            public void run() {
                                // Does nothing without a connected client; unlike detection, this
                                // action does not reconnect.
                                if (!billingClient.isReady()) {
                                    return;
                                }
                                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && result.getPurchasesList() != null) {
                                    for (Purchase purchase : result.getPurchasesList()) {
                                        ConsumeParams consumeParams =
                                                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                                        ConsumeResponseListener listener = new ConsumeResponseListener() {
                                            @Override
                                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                // Passes false so that this run does not start
                                                // another periodic loop.
                                                detectPurchaseChanges(false);
                                            }
                                        };

                                        billingClient.consumeAsync(consumeParams, listener);
                                    }
                                }
                            }
                        });
                lastOpenedSettingsView.show();
            }
        });

        findViewById(R.id.hint_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gameView.showHint();
            }
        });

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(
                getContext(), new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        adInitialized = true;
                    }
                });

        // Starts the periodic detection loop; if billing is not yet connected, this first run only
        // schedules the connection.
        detectPurchaseChanges(true);
    }

    public void setGameInfo(GameInfo gameInfo) {
        gameSelectionButton.setText(gameInfo.getId());
        gameView.setGameInfo(gameInfo);
        // Each game change also restarts purchase detection if it has gone stale.
        triggerPurchaseDetectionIfNeeded();
    }

    protected void onPlayerChanged() {
        // INVISIBLE hides the button but keeps its space in the layout.
        findViewById(R.id.player_button).setVisibility(View.INVISIBLE);
        triggerPurchaseDetectionIfNeeded();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The width is recorded first so that showAds can tell layout has happened.
        lastKnownWidth = right - left;
        super.onLayout(changed, left, top, right, bottom);
        // A smart banner is sized for the width it was created with, so after a size change the
        // banner is rebuilt; posting waits until the layout pass ends, and the check is repeated
        // because a detection run may have removed the ad in the meantime.
        if (changed && isAdsShowing()) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (isAdsShowing()) {
                        adContainer.removeAllViews();
                        showAds();
                    }
                }
            });
        }
        triggerPurchaseDetectionIfNeeded();
    }

    protected void triggerPurchaseDetectionIfNeeded() {
        // True once no detection has started for over 90 seconds (the 30 second period plus one
        // minute); for example, with the last run at t=0 s, a call at t=91 s restarts the loop
        // with repeat set.
        if (lastPurchaseDetectionTimestamp + PURCHASE_DETECTION_INTERVAL_MILLIS + TimeUnit.MINUTES.toMillis(1) < System.currentTimeMillis()) {
            detectPurchaseChanges(true);
        }
    }

    /**
     * Reads owned purchases to set the ad and coffee flags, fetches prices, and adds or removes
     * the banner; with repeat true it schedules itself again 30 seconds later, even if a step
     * throws.
     */
    protected void detectPurchaseChanges(boolean repeat) {
        if (detectPurchaseChangesInvocations.contains(repeat)) {
            AppLog.i("On-going detectPurchaseChanges(" + repeat + ") invocation in progress.");
            return;
        }
        detectPurchaseChangesInvocations.add(repeat);
        lastPurchaseDetectionTimestamp = System.currentTimeMillis();
        // Stays null when there is no fresh purchase result; it is later narrowed to the change
        // the banner needs, if any.
        Boolean showAds = null;
        try {
            if (billingClient.isReady()) {
                Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Set<String> skus = new HashSet<>();
                    if (result.getPurchasesList() != null) {
                        for (Purchase p : result.getPurchasesList()) {
                            AppLog.i("Purchase: " + p.toString());
                            if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                // Pending or unspecified purchases do not grant anything yet.
                                continue;
                            }
                            // Only purchased SKUs count towards the flags below.
                            skus.add(p.getSku());
                            if (p.isAcknowledged()) {
                                // Already acknowledged.
                            } else {
                                if (BUY_COFFEE_2_SKU.equals(p.getSku())) {
                                    // The second coffee can be bought again, so it is consumed.
                                    billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                                            new ConsumeResponseListener() {
                                                @Override
                                                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                                }
                                            });
                                } else {
                                    // Other SKUs are acknowledged; the response is not checked, so
                                    // a failed acknowledgement is tried again on a later run
                                    // because isAcknowledged stays false.
                                    billingClient.acknowledgePurchase(
                                            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                                            new AcknowledgePurchaseResponseListener() {
                                                @Override
                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                }
                                            });
                                }
                            }
                        }
                    }
                    // Any purchased SKU, a coffee included, removes ads, and the coffee flag is
                    // only ever set true here. It is left unchanged when purchases exist but none
                    // is a coffee. For example, owning only buy_dev_a_coffee_1 gives remove-ads
                    // true, coffee true and showAds false.
                    if (skus.isEmpty()) {
                        mainActivityInterface.getAppSettings().setRemoveAdsPurchased(false);
                        mainActivityInterface.getAppSettings().setCoffeePurchased(false);
                        showAds = true;
                    } else {
                        mainActivityInterface.getAppSettings().setRemoveAdsPurchased(true);
                        showAds = false;
                        if (skus.contains(BUY_COFFEE_1_SKU) || skus.contains(BUY_COFFEE_2_SKU)) {
                            mainActivityInterface.getAppSettings().setCoffeePurchased(true);
                        }
                    }
                    // Updated only on an OK response, which is the time the three-minute fallback
                    // measures from.
                    lastPurchaseQueryTimestamp = System.currentTimeMillis();
                }

                // Prices are fetched on every run that has a ready client, even if the purchase
                // query failed.
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(REMOVE_ADS_SKU, BUY_COFFEE_1_SKU, BUY_COFFEE_2_SKU))
                        .setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                // Process the result.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !Lists.isNullOrEmpty(skuDetailsList)) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        switch (skuDetails.getSku()) {
                                            case REMOVE_ADS_SKU:
                                                mainActivityInterface.getAppSettings().setRemoveAdsPrice(skuDetails.getPrice());
                                                break;
                                            case BUY_COFFEE_1_SKU:
                                                mainActivityInterface.getAppSettings().setCoffee1Price(skuDetails.getPrice());
                                                break;
                                            case BUY_COFFEE_2_SKU:
                                                mainActivityInterface.getAppSettings().setCoffee2Price(skuDetails.getPrice());
                                                break;
                                            default:
                                        }
                                    }
                                    // Refreshes the settings dialog in case it is open and showing
                                    // old prices.
                                    if (lastOpenedSettingsView != null) {
                                        lastOpenedSettingsView.updatePrices();
                                    }
                                }
                            }
                        });
            } else {
                // Connect to the billing service after a short delay.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // Passing this view means the wrapper calls only this view's setup
                                // handler, which runs detection again with repeat false.
                                billingClient.startConnection(GameContainerView.this);
                            }
                        },
                        250);
            }

            // Turns the wanted state into a change: show when ads are wanted and absent, hide when
            // unwanted and present, and otherwise null so nothing is touched. Without a purchase
            // result, ads are shown only if absent and no OK query has come for three minutes; for
            // example, built at t=0 s with billing never ready, they are shown on the first run
            // after t=180 s.
            final boolean adsShowing = isAdsShowing();
            if (showAds == null) {
                if (!adsShowing && (lastPurchaseQueryTimestamp + TimeUnit.MINUTES.toMillis(3) < System.currentTimeMillis())) {
                    showAds = true;
                }
            } else if (showAds && !adsShowing) {
                showAds = true;
            } else if (!showAds && adsShowing) {
                showAds = false;
            } else {
                showAds = null;
            }
            if (showAds != null) {
                if (showAds) {
                    // The banner is added from this initialization callback, but showAds still
                    // needs adInitialized, which is set by the constructor's own initialize
                    // callback.
                    MobileAds.initialize(
                            getContext(),
                            new OnInitializationCompleteListener() {
                                @Override
                                public void onInitializationComplete(InitializationStatus initializationStatus) {
                                    showAds();
                                }
                            }
                    );
                } else {
                    adContainer.removeAllViews();
                }
            }
        } finally {
            // Rescheduled in finally so the loop keeps running even if a step above throws.
            if (repeat) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                detectPurchaseChanges(true);
                            }
                        },
                        PURCHASE_DETECTION_INTERVAL_MILLIS
                );
            }
            // Clears the in-progress mark so that later calls with this flag run.
            detectPurchaseChangesInvocations.remove(repeat);
        }
    }

    /**
     * Adds a smart banner with a 1 dp top margin, but only when the width is known, the SDK is
     * initialized and no banner is present; otherwise it does nothing until a later detection run
     * or layout change calls it again.
     */
    protected void showAds() {
        if (lastKnownWidth == -1) {
            // The view's width has not been determined yet.
        } else if (adInitialized && !isAdsShowing()) {
            AdView adView = new AdView(getContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) Pixels.dp2px(1, getContext());
            adContainer.addView(adView, params);
        }
    }

    /**
     * Nothing is done on disconnect; the next detection run finds the client not ready and
     * reconnects.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Each completed setup, successful or not, triggers a one-off detection run.
        detectPurchaseChanges(false);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Each purchase update, whatever its result, triggers a one-off detection run.
        detectPurchaseChanges(false);
    }

    protected void launchRemoveAdsPurchaseFlow() {
        AppLog.i("launchRemoveAdsPurchaseFlow()");
        mainActivityInterface.getOverlayStack().push(new BillingView(
                getContext(), mainActivityInterface, billingClient, REMOVE_ADS_SKU, BillingClient.SkuType.INAPP));
    }

    protected void launchCoffeePurchaseFlow() {
        AppLog.i("launchCoffeePurchaseFlow()");
        // The second coffee is offered once the first is owned; it is consumed when detection sees
        // it, so it can be bought again and again.
        String skuId = mainActivityInterface.getAppSettings().isCoffeePurchased() ? BUY_COFFEE_2_SKU : BUY_COFFEE_1_SKU;
        mainActivityInterface.getOverlayStack().push(new BillingView(
                getContext(), mainActivityInterface, billingClient, skuId, BillingClient.SkuType.INAPP));
    }

    protected boolean isAdsShowing() {
        // Only exactly one child that is an AdView counts as showing; an empty container or any
        // other content does not.
        return (adContainer.getChildCount() == 1) && (adContainer.getChildAt(0) instanceof AdView);
    }


}
