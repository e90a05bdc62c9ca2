package com.weldaza.fma.util;

import android.os.Build;

import com.weldaza.fma.Application;

/**
 * The User-Agent the app's requests are sent with.
 */
public final class UserAgentUtils {

    private UserAgentUtils() {
    }

    public static String getUserAgent() {
        return String.format("%s/%s (Android %s; %s)", Application.packageName, Application.versionName,
                Build.VERSION.RELEASE, Build.MODEL);
    }
}
