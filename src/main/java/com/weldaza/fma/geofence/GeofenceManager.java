/*
 * Registers circular geofences with the Google Play services geofencing client for a list of
 * locations, and sends their transitions to EngageGeoFenceService through one cached
 * PendingIntent. addGeofences rebuilds the shared geofences list from the locations that have both
 * coordinates. It submits that list only when Play services is available and fine location
 * permission is granted. Each fence's radius comes from the session's gym settings and falls back
 * to 50 metres. removeGeofences unregisters whatever is tied to the same PendingIntent and runs
 * its callback on success and on failure alike, so callers can chain a removal before a fresh add.
 */
package com.weldaza.fma.geofence;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.Location;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import core.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeofenceManager {
	private Context context;
	private GeofencingClient geofencingClient;
	private PendingIntent pendingIntent;

	/**
	 * Lazily created single instance shared by every caller of getInstance.
	 */
	private static GeofenceManager instance;
	/**
	 * Rebuilt by each addGeofences call and read by buildGeofencingRequest; it stays null until
	 * the first add.
	 */
	private List<Geofence> geofences;

	private GeofenceManager(Context context) {
	    this.context = context;
	    this.geofencingClient = LocationServices.getGeofencingClient(context);
    }

	public static GeofenceManager getInstance(Context context) {
		if (null == instance) {
			instance = new GeofenceManager(context);
		}
		// The context is replaced on every call, so later permission checks and session reads use
		// the newest context, while geofencingClient keeps the client made from the first one.
		instance.context = context;
		return instance;
    }

    private GeofencingRequest buildGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With an enter initial trigger, a device that is already inside a fence when it is
        // registered gets an enter transition straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    private boolean isPlayServicesAvailable() {
        // Geofencing needs Google Play services
        int checkGooglePlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        return (checkGooglePlayServices == com.google.android.gms.common.ConnectionResult.SUCCESS);
    }

    public void addGeofences(List<Location> locations) {
	    if (isPlayServicesAvailable()) {
            // A fresh list keeps fences from an earlier call out of this request.
            geofences = new ArrayList();
            collectGeofences(locations);
            // When no location had coordinates there is nothing to register, and no request is
            // built.
            if (!geofences.isEmpty()) {

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    Logger.tag("GeoFence").info("Locations Permissions granted. Adding Geofences");
                    // Registration is asynchronous, and its outcome is only logged by the
                    // listeners below.
                    Task<Void> task = geofencingClient.addGeofences(buildGeofencingRequest(), getPendingIntent());
                    task.addOnFailureListener((Exception e) ->
                            Logger.tag("GeoFence").error(e, "Failed to add the Geofence list"));
                    task.addOnSuccessListener(input ->
                            Logger.tag("GeoFence").info("Geofence list added"));
                } else {
                    Logger.tag("GeoFence").info("Location Permissions not granted!");
                }
            }
        }
    }

    private void collectGeofences(List<Location> locations) {
        for (Location location : locations) {
            // A location missing either coordinate is skipped without any log.
            if (null != location.getLatitude() && null != location.getLongitude()) {
                geofences.add(buildGeofence(location));
            }
        }
    }

    private String geofenceId(Location location) {
	    Integer masterId = location.getId();
	    Integer siteId = location.getSiteId();
	    // For location id 12 and site id 3 the request id is "12-3". A null id is formatted as the
	    // text "null".
	    return String.format(Locale.US, "%1$d-%2$d", masterId, siteId);
    }

    private Geofence buildGeofence(Location location) {
        Session session = Session.getInstance(context);
        // The radius is in metres. It stays 50 if the gym info, its settings or the self check-in
        // radius is null.
        float radius = 50f;
        if (null != session.getGymInfo() && null != session.getGymInfo().getSettings()
                && null != session.getGymInfo().getSettings().getSelfCheckinRadius()) {
            radius = session.getGymInfo().getSettings().getSelfCheckinRadius().floatValue();
        }

        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(geofenceId(location));
        // Both entering and leaving a fence are delivered to the service.
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        builder.setCircularRegion(location.getLatitude(), location.getLongitude(), radius);
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);                         // Do not timeout
        return builder.build();
    }

    public void removeGeofences(final Runnable then) {
	    // Removes every geofence registered with this PendingIntent, which getPendingIntent
	    // creates on first use if needed.
	    Task<Void> task = geofencingClient.removeGeofences(getPendingIntent());
	    task.addOnSuccessListener((Void l) -> {
		    Logger.tag("GeoFence").info("Successfully removed Geofence locations");
		    // The callback runs here and again in the failure branch, so a chained add happens
		    // even when removal failed.
		    then.run();
	    });
	    task.addOnFailureListener( e -> {
		    Logger.logError(e, "Error while removing Geofence locations");
		    then.run();
	    });
    }

	/**
	 * The intent is cached so that removal targets the same PendingIntent that was used for
	 * adding.
	 */
	private PendingIntent getPendingIntent() {
		if (null != pendingIntent) {
		    return pendingIntent;
        }
		Intent engageGeofenceIntent = new Intent(context, EngageGeoFenceService.class);
		// FLAG_MUTABLE lets Play services attach the geofencing event to the intent.
		// FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent rather than creating a
		// separate one.
		pendingIntent = PendingIntent.getService(context, 170, engageGeofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		return pendingIntent;
	}
}
