package com.weldaza.fma.util;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.LocationMBOSettings;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Money formats for the chosen studio. A studio names its locale ("en-GB"); when it uses its region's
 * currency, amounts are in that region's currency, otherwise in US dollars, written the studio's way.
 */
public final class CurrencyFormats {

    private static final String DEFAULT_LOCALE = "en-US";

    private final String studioLocale;
    private final boolean useRegionCurrency;

    private CurrencyFormats(String studioLocale, boolean useRegionCurrency) {
        this.studioLocale = studioLocale;
        this.useRegionCurrency = useRegionCurrency;
    }

    /** The formats of the studio the session has chosen (US dollars before one is known). */
    public static CurrencyFormats getInstance() {
        LocationMBOSettings settings = Application.getInstance().getCredentialsManager().getLocationSettings();
        if (settings == null || settings.getStudioLocale() == null) {
            return new CurrencyFormats(DEFAULT_LOCALE, true);
        }
        return new CurrencyFormats(settings.getStudioLocale(), settings.getUseRegionCurrency());
    }

    /** The ISO 4217 code of the studio's currency, for example "USD". */
    public String getCurrencyCode() {
        return currencyOf(studioLocale, useRegionCurrency).getCurrencyCode();
    }

    /** A currency format in the studio's locale and currency. */
    public static NumberFormat create(String studioLocale, boolean useRegionCurrency) {
        String name = studioLocale == null ? DEFAULT_LOCALE : studioLocale;
        NumberFormat format = NumberFormat.getCurrencyInstance(LocationMBOSettings.getLocale(name));
        format.setCurrency(currencyOf(name, useRegionCurrency));
        return format;
    }

    /** A currency format in a locale written "en-US" or "en_US", with that locale's currency. */
    public static NumberFormat forLocale(String locale) {
        return create(locale, true);
    }

    private static Currency currencyOf(String studioLocale, boolean useRegionCurrency) {
        Locale locale = useRegionCurrency && studioLocale != null ? LocationMBOSettings.getLocale(studioLocale) : Locale.US;
        try {
            return Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            // a locale without a country has no currency of its own
            return Currency.getInstance(Locale.US);
        }
    }
}
