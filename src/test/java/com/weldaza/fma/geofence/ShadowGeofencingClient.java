package com.weldaza.fma.geofence;

import android.app.PendingIntent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

/**
 * Play services' geofencing is a part of the device; under Robolectric it keeps the geofences it is given
 * and the PendingIntent their transitions would be sent to.
 */
@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {

    /**
     * Static, because tests read them without the client instance. The resetter empties them
     * between tests.
     */
    static final List<Geofence> geofences = new ArrayList<>();
    static PendingIntent transitions;

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        geofences.addAll(request.getGeofences());
        // Only the last registration's PendingIntent is kept.
        transitions = pendingIntent;
        // An already completed task, so the app's success listeners run.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(PendingIntent pendingIntent) {
        // Every geofence is dropped, whatever intent is given.
        geofences.clear();
        return Tasks.forResult(null);
    }

    @Resetter
    public static void reset() {
        geofences.clear();
        transitions = null;
    }
}
