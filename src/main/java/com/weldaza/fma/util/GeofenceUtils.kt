package com.weldaza.fma.util

import android.content.Context
import android.preference.PreferenceManager

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.weldaza.mightypilates.R

/**
 * Whether the studio check-in geofences can and may be used.
 */
object GeofenceUtils {

    /** Play Services is there, location may be used and the member has not turned self check-in off. */
    fun isGeofencingEnabled(context: Context): Boolean {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                && CalendarPermissions.hasLocationPermission(context)
                && PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(context.getString(R.string.preference_key_geofence), true)
    }
}
