/*
 * Holds a location's two country codes, its locale string and two money-display flags, all fixed
 * by the constructor and read through getters. The static getLocale turns a locale string, such as
 * studioLocale, into a java.util.Locale.
 */
package com.weldaza.fma.model;

import java.util.Locale;

/**
 * The studio location's own settings: its country, locale and how it shows money.
 */
public class LocationMBOSettings {

    private String locationCountryCode;
    private String studioCountryCode;
    private String studioLocale;
    private boolean useRegionCurrency;
    private boolean subsInRed;

    public LocationMBOSettings(String locationCountryCode, String studioCountryCode, String studioLocale,
                               boolean useRegionCurrency, boolean subsInRed) {
        this.locationCountryCode = locationCountryCode;
        this.studioCountryCode = studioCountryCode;
        this.studioLocale = studioLocale;
        this.useRegionCurrency = useRegionCurrency;
        this.subsInRed = subsInRed;
    }

    /** A locale written as "en_US" or "en-US". */
    public static Locale getLocale(String localeString) {
        // Splitting on either separator makes "en_US" and "en-US" both yield [en, US], which gives
        // Locale("en", "US"); "fr" yields [fr], which gives Locale("fr"). Any part after the
        // second is dropped. A null argument throws NullPointerException at split.
        String[] parts = localeString.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public String getLocationCountryCode() {
        return locationCountryCode;
    }

    public String getStudioCountryCode() {
        return studioCountryCode;
    }

    public String getStudioLocale() {
        return studioLocale;
    }

    public boolean getUseRegionCurrency() {
        return useRegionCurrency;
    }

    public boolean getSubsInRed() {
        return subsInRed;
    }
}
