/*
 * Drives a paid purchase through MainActivity using the static purchase list of
 * StandInBillingClient. It adds an owned coffee purchase and advances the main looper past the
 * purchase poll, then checks the ad container, the AppSettings flags and the settings sheet. It
 * then clicks reset purchases and checks that the list is emptied and the flags and ad view
 * return. The list is static and shared across tests, so the @After method empties it.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvaria.unblock.Host;
import com.fenvaria.unblock.MainActivity;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.game.view.SettingsView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchases, paid (the stand-in's test hook owns a purchase): the 30-second poll hides the ad strip
 * and the settings follow; reset purchases consumes it and the ads come back at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PaidPurchaseTest {
    @After
    public void clearPurchases() {
        // Without this, a purchase left by one test would hide the ads as the next test starts.
        StandInBillingClient.purchases.clear();
    }

    @Test
    public void pollHidesAdsOnceACoffeeIsOwnedAndResetBringsThemBack() throws JSONException {
        MainActivity activity = Host.launch().get();
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        // One child means the ad view is showing before any purchase exists.
        assertEquals(1, ads.getChildCount());

        StandInBillingClient.purchases.add(new Purchase(
                "{\"productId\":\"buy_dev_a_coffee_1\",\"purchaseToken\":\"token-1\",\"acknowledged\":false}"));
        // 31000 ms of looper time is just past one 30-second interval, so at least one poll runs
        // and finds the purchase.
        Host.idle(31000);
        assertEquals(0, ads.getChildCount());
        assertTrue(activity.getAppSettings().isRemoveAdsPurchased());
        assertTrue(activity.getAppSettings().isCoffeePurchased());
        View sheet = openSettings(activity);
        assertEquals(View.GONE, sheet.findViewById(R.id.remove_ads_row).getVisibility());
        assertEquals("Buy developer another coffee",
                ((TextView) sheet.findViewById(R.id.buy_dev_a_coffee_label)).getText().toString());

        // Well before the next 30-second poll, the consume's answer brings the ads back.
        sheet.findViewById(R.id.reset_purchases_row).performClick();
        Host.idle(500);
        assertTrue(StandInBillingClient.purchases.isEmpty());
        assertEquals(1, ads.getChildCount());
        assertFalse(activity.getAppSettings().isRemoveAdsPurchased());
        assertFalse(activity.getAppSettings().isCoffeePurchased());
    }

    /**
     * Clicks the settings button and gives the sheet 500 ms to appear, then returns the view of
     * the first SettingsView fragment that has one; if none has, it throws AssertionError.
     */
    private static View openSettings(MainActivity activity) {
        activity.findViewById(R.id.settings_button).performClick();
        Host.idle(500);
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsView && ((SettingsView) fragment).getView() != null) {
                return ((SettingsView) fragment).getView();
            }
        }
        throw new AssertionError("No settings sheet");
    }
}
