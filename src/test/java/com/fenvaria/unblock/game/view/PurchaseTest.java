/*
 * Launches MainActivity with no purchase made and checks two things: the billing overlay reached
 * from the settings rows, and the ad container. The billing overlay's state is read as a string of
 * the visible progress, error and retry views. It opens in error, shows only progress just after
 * retry, and is back in error after half a second of looper time. Both back and the back-to-puzzle
 * button must leave the overlay stack empty.
 */
package com.fenvaria.unblock.game.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.fenvaria.unblock.Host;
import com.fenvaria.unblock.MainActivity;
import com.fenvaria.unblock.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Purchases, unpaid: the purchase rows open the billing screen, which fails with retry, and back
 * returns to the puzzle; the ad strip shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @Test
    public void purchaseRowsOpenBillingWhichFailsAndRetries() {
        MainActivity activity = Host.launch().get();
        BillingView billing = openBilling(activity, R.id.remove_ads_row);
        assertEquals("error retry", shown(billing));
        billing.findViewById(R.id.retry_button).performClick();
        // Read before any idling, so the retry must switch to progress at once.
        assertEquals("progress", shown(billing));
        Host.idle(500);
        assertEquals("error retry", shown(billing));
        activity.onBackPressed();
        Host.idle(500);
        assertEquals(0, activity.getOverlayStack().getChildCount());

        billing = openBilling(activity, R.id.buy_dev_a_coffee_row);
        assertEquals("error retry", shown(billing));
        billing.findViewById(R.id.back_to_puzzle_button).performClick();
        Host.idle(500);
        assertEquals(0, activity.getOverlayStack().getChildCount());
    }

    @Test
    public void adStripShowsWhileUnpaid() {
        MainActivity activity = Host.launch().get();
        ViewGroup ads = activity.findViewById(R.id.ad_container);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // A single AdView is shown, and after 31 s of looper time the container still holds one
        // child, so nothing is added over time.
        assertTrue(ads.getChildAt(0).isShown());
        Host.idle(31000);
        assertEquals(1, ads.getChildCount());
    }

    private static BillingView openBilling(MainActivity activity, int row) {
        activity.findViewById(R.id.settings_button).performClick();
        Host.idle(500);
        // The settings open as a fragment; only a SettingsView whose view already exists gets the
        // row click.
        for (Object fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsView && ((SettingsView) fragment).getView() != null) {
                ((SettingsView) fragment).getView().findViewById(row).performClick();
            }
        }
        Host.idle(500);
        // The row click must leave a BillingView as the top overlay, or the cast fails.
        return (BillingView) activity.getOverlayStack().getCurrentOverlay();
    }

    private static String shown(BillingView billing) {
        // Each visible view adds a word with a leading space and the result is trimmed; for
        // example, visible error and retry views give "error retry".
        return ((visible(billing, R.id.progress_bar) ? " progress" : "")
                + (visible(billing, R.id.error_message_label) ? " error" : "")
                + (visible(billing, R.id.retry_button) ? " retry" : "")).trim();
    }

    private static boolean visible(View parent, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
