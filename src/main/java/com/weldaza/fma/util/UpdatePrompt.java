package com.weldaza.fma.util;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Asks at most once a day for an update the member may skip.
 */
public final class UpdatePrompt {

    private static final long INTERVAL = TimeUnit.DAYS.toMillis(1);

    private UpdatePrompt() {
    }

    /** Whether to show the prompt now; showing it is remembered. */
    public static boolean shouldShow(Context context) {
        android.content.SharedPreferences preferences = context.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        if (now - preferences.getLong("UpdatePrompt.LAST_SHOWN", 0) < INTERVAL) {
            return false;
        }
        preferences.edit().putLong("UpdatePrompt.LAST_SHOWN", now).apply();
        return true;
    }
}
