/*
 * Typed getters and setters over named keys, stored through the getBoolean, setBoolean, getEnum,
 * setEnum, getString and setString methods inherited from B12nAppSettings. Each getter passes its
 * key and a fallback value. Compression, sound effects and vibration fall back to true. Full
 * screen and both purchase flags fall back to false. The theme falls back to LIGHT, and the three
 * prices fall back to null. One shared instance is handed out by the injector, so every caller
 * goes through the same object.
 */
package com.fenvaria.unblock;

import com.b12n.android.B12nAppSettings;
import com.google.inject.Singleton;

@Singleton
public class AppSettings extends B12nAppSettings {
    /**
     * These strings are the keys passed to the inherited store, and each getter and setter pair
     * must use the same one.
     */
    private static final String SERVICE_CLIENT_COMPRESSION_ENABLED = "serviceClientCompressionEnabled";
    private static final String THEME = "theme";
    private static final String FULL_SCREEN = "fullScreen";
    private static final String SOUND_EFFECT_ENABLED = "soundEffectEnabled";
    private static final String VIBRATION_ENABLED = "vibrationEnabled";
    private static final String REMOVE_ADS_PURCHASED = "removeAdsPurchased";
    private static final String COFFEE_PURCHASED = "coffeePurchased";
    private static final String REMOVE_ADS_PRICE = "removeAdsPrice";
    private static final String COFFEE_1_PRICE = "coffee1Price";
    private static final String COFFEE_2_PRICE = "coffee2Price";

    public boolean isServiceClientCompressionEnabled() {
        return getBoolean(SERVICE_CLIENT_COMPRESSION_ENABLED, true);
    }

    public void setServiceClientCompressionEnabled(boolean enabled) {
        setBoolean(SERVICE_CLIENT_COMPRESSION_ENABLED, enabled);
    }

    public UnblockTheme getTheme() {
        // getEnum is given the enum class together with the fallback, because the stored value has
        // to come back as an UnblockTheme.
        return getEnum(THEME, UnblockTheme.class, UnblockTheme.LIGHT);
    }

    public void setTheme(UnblockTheme theme) {
        setEnum(THEME, theme);
    }

    public boolean isFullScreen() {
        return getBoolean(FULL_SCREEN, false);
    }

    public void setFullScreen(boolean fullScreen) {
        setBoolean(FULL_SCREEN, fullScreen);
    }

    public boolean isSoundEffectEnabled() {
        return getBoolean(SOUND_EFFECT_ENABLED, true);
    }

    public void setSoundEffectEnabled(boolean enabled) {
        setBoolean(SOUND_EFFECT_ENABLED, enabled);
    }

    public boolean isVibrationEnabled() {
        return getBoolean(VIBRATION_ENABLED, true);
    }

    public void setVibrationEnabled(boolean enabled) {
        setBoolean(VIBRATION_ENABLED, enabled);
    }

    /**
     * With the false fallback, a key that was never set reads as not purchased.
     */
    public boolean isRemoveAdsPurchased() {
        return getBoolean(REMOVE_ADS_PURCHASED, false);
    }

    public void setRemoveAdsPurchased(boolean purchased) {
        setBoolean(REMOVE_ADS_PURCHASED, purchased);
    }

    public boolean isCoffeePurchased() {
        return getBoolean(COFFEE_PURCHASED, false);
    }

    public void setCoffeePurchased(boolean purchased) {
        setBoolean(COFFEE_PURCHASED, purchased);
    }

    /**
     * Prices are null until the billing service has named them.
     */
    public String getRemoveAdsPrice() {
        return getString(REMOVE_ADS_PRICE, null);
    }

    public void setRemoveAdsPrice(String price) {
        setString(REMOVE_ADS_PRICE, price);
    }

    /**
     * Each coffee price has its own key, separate from the remove-ads price.
     */
    public String getCoffee1Price() {
        return getString(COFFEE_1_PRICE, null);
    }

    public void setCoffee1Price(String price) {
        setString(COFFEE_1_PRICE, price);
    }

    public String getCoffee2Price() {
        return getString(COFFEE_2_PRICE, null);
    }

    public void setCoffee2Price(String price) {
        setString(COFFEE_2_PRICE, price);
    }
}
