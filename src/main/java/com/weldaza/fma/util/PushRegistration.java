package com.weldaza.fma.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldaza.fma.api.request.AddDeviceRequest;
import com.weldaza.fma.api.request.RemoveDeviceRequest;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.settings.AppSettings;
import com.weldaza.mightypilates.R;

import java.util.UUID;

import core.logging.Logger;

/**
 * Registers this device for the studio's push messages with the branded-app API.
 */
public final class PushRegistration {

    private PushRegistration() {
    }

    /**
     * Registers the device for the chosen studio and the member; nothing before a studio is chosen.
     *
     * @param force register even when the member has not (yet) turned notifications on
     */
    public static void register(Context context, String userId, boolean force) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_key_notification), false);
        if (Session.getInstance(context).getGymId() == null || (!force && !enabled)) {
            return;
        }
        new AddDeviceRequest(gymId(context), userId, deviceToken(context),
                registered -> Logger.log("Device registered: %s", registered),
                error -> Logger.logError(error, "Device registration failed")).addToQueue();
    }

    public static void unregister(Context context) {
        new RemoveDeviceRequest(gymId(context), deviceToken(context),
                removed -> Logger.log("Device removed: %s", removed),
                error -> Logger.logError(error, "Device removal failed")).addToQueue();
    }

    private static String gymId(Context context) {
        String gymId = Session.getInstance(context).getGymId();
        return gymId != null ? gymId : AppSettings.ownerId;
    }

    /** This installation's id, which the push service knows the device by. */
    private static String deviceToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FMAPref", Context.MODE_PRIVATE);
        String token = preferences.getString("PushRegistration.DEVICE_TOKEN", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("PushRegistration.DEVICE_TOKEN", token).apply();
        }
        return token;
    }
}
