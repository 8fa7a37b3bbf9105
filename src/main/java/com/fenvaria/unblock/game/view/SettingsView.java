/*
 * Builds a settings bottom sheet with theme, full-screen, sound and vibration switches, purchase
 * rows and price labels. setupView reads each current value into its switch before attaching the
 * listener, and wires the purchase rows to the Runnables given to the constructor. The price
 * labels are kept as fields so updatePrices can run again later, and it skips any label that
 * setupView has not yet found.
 */
package com.fenvaria.unblock.game.view;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.fenvaria.unblock.MainActivityInterface;
import com.fenvaria.unblock.R;
import com.fenvaria.unblock.UnblockTheme;

public class SettingsView extends AbstractBottomSheet {
    private final Runnable removeAdsFunc;
    private final Runnable buyCoffeeFunc;
    private final Runnable resetPurchaseFunc;
    /**
     * Null until setupView runs, which updatePrices checks for.
     */
    private TextView removeAdsPriceLabel = null;
    private TextView buyDevACoffeePriceLabel = null;

    /**
     * Used only when the framework recreates the sheet, which then closes.
     */
    public SettingsView() {
        this(null, null, null, null);
    }

    protected SettingsView(MainActivityInterface mainActivityInterface,
                           Runnable removeAdsFunc,
                           Runnable buyCoffeeFunc,
                           Runnable resetPurchaseFunc) {
        super(null, mainActivityInterface);
        this.removeAdsFunc = removeAdsFunc;
        this.buyCoffeeFunc = buyCoffeeFunc;
        this.resetPurchaseFunc = resetPurchaseFunc;
    }

    @Override
    protected int getViewResource() {
        return R.layout.settings;
    }

    @Override
    protected void setupView(View view) {
        Switch switch_ = view.findViewById(R.id.theme_switch);
        // Each switch is set to its current value before its listener is attached, so this first
        // setChecked does not fire the listener.
        switch_.setChecked(getMainActivityInterface().getAppSettings().getTheme() == UnblockTheme.DARK);
        switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Toggles the theme rather than applying the checked value, so it relies on the
                // switch starting in step with the theme, as set just above.
                getMainActivityInterface().switchTheme();
            }
        });

        switch_ = view.findViewById(R.id.fullscreen_switch);
        switch_.setChecked(getMainActivityInterface().isFullScreen());
        switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                getMainActivityInterface().setFullScreen(checked);
            }
        });

        switch_ = view.findViewById(R.id.sound_switch);
        switch_.setChecked(getMainActivityInterface().getAppSettings().isSoundEffectEnabled());
        switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                getMainActivityInterface().getAppSettings().setSoundEffectEnabled(checked);
            }
        });

        switch_ = view.findViewById(R.id.vibration_switch);
        switch_.setChecked(getMainActivityInterface().getAppSettings().isVibrationEnabled());
        switch_.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                getMainActivityInterface().getAppSettings().setVibrationEnabled(checked);
            }
        });

        TextView label = view.findViewById(R.id.buy_dev_a_coffee_label);
        // Once ads are removed, the remove-ads row is hidden and the coffee label depends on
        // whether a coffee was bought. Otherwise the label says the coffee also removes ads.
        if (getMainActivityInterface().getAppSettings().isRemoveAdsPurchased()) {
            view.findViewById(R.id.remove_ads_row).setVisibility(View.GONE);
            label.setText(
                    getMainActivityInterface().getAppSettings().isCoffeePurchased()
                            ? "Buy developer another coffee" : "Buy developer a coffee");
        } else {
            label.setText("Buy developer a coffee (also remove ads)");
        }

        view.findViewById(R.id.remove_ads_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is dismissed before the purchase callback runs.
                dismiss();
                removeAdsFunc.run();
            }
        });
        view.findViewById(R.id.buy_dev_a_coffee_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                buyCoffeeFunc.run();
            }
        });
        view.findViewById(R.id.reset_purchases_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                resetPurchaseFunc.run();
            }
        });

        removeAdsPriceLabel = view.findViewById(R.id.remove_ads_price);
        buyDevACoffeePriceLabel = view.findViewById(R.id.buy_dev_a_coffee_price);
        // Fills the price labels as soon as they are found.
        updatePrices();

        ((TextView)view.findViewById(R.id.version_label)).setText(
                "Unblock It version 1.0.514");
    }

    public void updatePrices() {
        if (removeAdsPriceLabel != null) {
            String price = getMainActivityInterface().getAppSettings().getRemoveAdsPrice();
            // A null price hides its label instead of showing empty text.
            if (price == null) {
                removeAdsPriceLabel.setVisibility(View.GONE);
            } else {
                removeAdsPriceLabel.setText(price);
                removeAdsPriceLabel.setVisibility(View.VISIBLE);
            }
        }
        if (buyDevACoffeePriceLabel != null) {
            // After one coffee purchase the second price is shown, matching the "another coffee"
            // label.
            String price = getMainActivityInterface().getAppSettings().isCoffeePurchased()
                    ? getMainActivityInterface().getAppSettings().getCoffee2Price()
                    : getMainActivityInterface().getAppSettings().getCoffee1Price();
            if (price == null) {
                buyDevACoffeePriceLabel.setVisibility(View.GONE);
            } else {
                buyDevACoffeePriceLabel.setText(price);
                buyDevACoffeePriceLabel.setVisibility(View.VISIBLE);
            }
        }
    }
}
