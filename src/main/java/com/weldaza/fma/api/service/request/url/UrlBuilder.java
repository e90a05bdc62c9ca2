package com.weldaza.fma.api.service.request.url;

import java.util.Locale;

/**
 * The paths of the branded-app API, relative to {@code Environment.restBaseUrl}.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /** Whether this owner's app, at this version, may run. */
    public static String checkUserPath(String ownerId, String appVersion, long versionCode) {
        return String.format(Locale.US, "/api/v2/owners/%s/checkuser?app_version=%s&version_code=%d",
                ownerId, appVersion, versionCode);
    }

    /** The owner's studios. */
    public static String initPath(String ownerId) {
        return String.format(Locale.US, "/api/v2/owners/%s/gyms", ownerId);
    }

    public static String gymInfoPath(String gymId) {
        return String.format(Locale.US, "/api/v2/gyms/%s", gymId);
    }

    public static String promosPath(String gymId, long mbUserId) {
        return String.format(Locale.US, "/api/v2/gyms/%s/promos?clientidmbo=%d", gymId, mbUserId);
    }

    /** The studio's push messages to the member sent after the timestamp (seconds). */
    public static String androidMessagesPath(String gymId, String userId, int timestamp) {
        return String.format(Locale.US, "/api/v2/gyms/%s/messages?clientidmbo=%s&since=%d", gymId, userId, timestamp);
    }

    public static String addDevicePath() {
        return "/api/v2/devices/add";
    }

    public static String removeDevicePath() {
        return "/api/v2/devices/remove";
    }
}
