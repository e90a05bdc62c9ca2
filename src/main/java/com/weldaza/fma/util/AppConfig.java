/*
 * Loads key-value settings once, when the class is initialised, from a properties resource, and
 * hands them out as strings, booleans, floats or ints, with defaults for missing keys.
 */
package com.weldaza.fma.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the app's build-time settings from {@code app_config.properties} on the class path.
 */
public final class AppConfig {

    /** Told when the settings have been read again. */
    public interface AppConfigListener {
        void onAppConfigUpdated(Boolean updated);
    }

    private static final Properties values = new Properties();

    static {
        try (InputStream in = AppConfig.class.getResourceAsStream("/app_config.properties")) {
            values.load(in);
        } catch (IOException e) {
            // Failing here stops class initialisation: the first caller gets
            // ExceptionInInitializerError and any later use gets NoClassDefFoundError.
            throw new IllegalStateException("app_config.properties can't be read", e);
        }
    }

    private AppConfig() {
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static String getString(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key) {
        // A missing key gives false, as does any value other than true in any letter case.
        return Boolean.parseBoolean(values.getProperty(key));
    }

    public static float getFloat(String key, float defaultValue) {
        String value = values.getProperty(key);
        // A present but malformed value throws NumberFormatException instead of falling back to
        // the default.
        return value == null ? defaultValue : Float.parseFloat(value);
    }

    public static int getInt(String key, int defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
