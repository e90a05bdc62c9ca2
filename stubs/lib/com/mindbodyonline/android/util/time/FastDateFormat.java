// Stand-in for the maker's cached date format: one thread-safe formatter per pattern and locale.
package com.mindbodyonline.android.util.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FastDateFormat {

    private static final Map<String, FastDateFormat> CACHE = new ConcurrentHashMap<>();

    private final SimpleDateFormat format;

    private FastDateFormat(String pattern, Locale locale) {
        format = new SimpleDateFormat(pattern, locale);
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return CACHE.computeIfAbsent(pattern + "|" + locale, key -> new FastDateFormat(pattern, locale));
    }

    public synchronized String format(Calendar calendar) {
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
