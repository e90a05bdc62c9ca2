/*
 * Handles the geofence register broadcast by gathering the session's studio locations and asking
 * GeofenceManager to replace the registered geofences with them. Nothing happens without location
 * permission, or for a guest session or one without gym info. When no locations are stored, they
 * are fetched from the server, saved to the session and then registered. addGeofences also
 * requires the session's geofencing flag, and it always removes the old fences before adding the
 * new ones.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.soap.api.requests.LocationsRequest;
import com.weldaza.fma.util.CalendarPermissions;

import core.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers geofences for the session's locations when the register action is received.
 */
public class GeofenceRegistrationReceiver extends BroadcastReceiver {

    /**
     * Holds the fetch in flight so that a repeated broadcast cancels it. Both callbacks clear it.
     */
    private LocationsRequest locationsRequest;

    public static final String registerAction = Application.packageName + ".GEOFENCE_REGISTER";

    @Override
   public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (registerAction.equals(intent.getAction())) {
            Logger.tag("GeoFence").info("Received Registration intent! %s", intent);
            if (null != context &&
                    CalendarPermissions.Companion.hasLocationPermission(context)) {

                Logger.tag("GeoFence").info("Permissions are granted for Location!");
                Session session = Session.getInstance(context.getApplicationContext());
                if (!session.isGuest() && null != session.getGymInfo()) {

                    List<Location> locations = session.getStudioLocations();
                    // Both a null and an empty list lead to a server fetch, and returning here
                    // avoids registering nothing in the meantime.
                    if (null == locations || locations.size() == 0) {
                        // Fetch locations from server and save locally
                        fetchLocationsAndRegister(context, session);
                        return;
                    }

                    addGeofences(context, locations);
                }
            }
        }
    }

    public void addGeofences(Context context, List<Location> locations) {
        if (Session.getInstance(context).isGeofenceEnabled()) {
            GeofenceManager manager = GeofenceManager.getInstance(context);
            // The add runs inside the removal callback, which fires on failure too, so the old
            // fences are gone before the new ones are submitted.
            manager.removeGeofences(() -> manager.addGeofences(locations));
        }
    }

    public void fetchLocationsAndRegister(Context context, Session session) {
        if (null != locationsRequest) {
            locationsRequest.cancel();
        }
        locationsRequest = new LocationsRequest(
                volleyError -> {
                    // On a failed fetch nothing is saved or registered, and any fences registered
                    // earlier stay in place.
                    locationsRequest = null;
                },
                response -> {
                    locationsRequest = null;
                    ArrayList<Location> locations = new ArrayList<>();
                    if (null != response.getLocations()) {
                        locations.addAll(response.getLocations());
                    }
                    // An empty result is still saved, and since its size is zero the next
                    // broadcast fetches again.
                    session.setStudioLocations(locations);
                    addGeofences(context, locations);
                });
        locationsRequest.enqueue();
    }
}
