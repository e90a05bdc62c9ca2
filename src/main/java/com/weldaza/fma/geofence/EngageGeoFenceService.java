/*
 * Reacts to geofence transitions reported by location services. On entering, for a non-guest
 * session, it requests the client's schedule from the current time. When the response arrives, it
 * schedules a geofence alarm for each eligible visit. On exiting, it asks for geofence alarms to
 * be cancelled. The request is asynchronous, so alarms are set in the response listener after
 * onHandleIntent has returned. Errors in the event or in the request are only logged.
 */
package com.weldaza.fma.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.client.ClientScheduleRequest;
import com.weldaza.fma.server.api.client.helpers.VisitValidator;
import com.weldaza.fma.util.AlarmScheduler;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import core.logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This is the GeoFence Intent service used to wakeup the app
 * when Geofence events are triggered.
 *
 * When a Geofence event is received, we should get activities/appointments
 * from the server to schedule on alarms upon booking time.
 *
 */
public class EngageGeoFenceService extends IntentService {

    /**
     * Holds the request made by the most recent enter event; each enter event replaces it.
     */
    private ClientScheduleRequest visitsRequest;

    /**
     * IntentService needs a name for its worker thread, and the class's simple name is used.
     */
    public EngageGeoFenceService() {
        super(EngageGeoFenceService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A failed event carries only an error code, so the transition and geofences are read only
        // when hasError is false.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        Logger.tag("GeoFence").info("Geofence event triggered");

        if (geofencingEvent.hasError()) {
            int errorCode = geofencingEvent.getErrorCode();
            Logger.tag("GeoFence").error("Location Services error: %d", errorCode);
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();
            // Used only in the log line below; which geofence fired does not change what is
            // fetched or scheduled.
            List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
            if (Geofence.GEOFENCE_TRANSITION_ENTER == geofenceTransition) {
                Logger.tag("GeoFence").info("User entering in the Geofence area = %s", geofences);
                // Guest sessions get no schedule fetch and no alarms on entry.
                if (!Session.getInstance(this).isGuest()) {
                    // Fetch the client's activities/appointments
                    // Schedule alarms for visits starting within the next two hours
                    Date userSystemDate = Calendar.getInstance().getTime();
                    // The error listener only logs, so a failed request leaves no alarms set for
                    // this entry.
                    visitsRequest = new ClientScheduleRequest(userSystemDate, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Logger.log("GetClientSchedule failed: %s", volleyError.getMessage());
                        }
                    }, new Response.Listener<GetVisitsResponse>() {
                        @Override
                        public void onResponse(GetVisitsResponse response) {
                            // An unsuccessful or empty response does nothing, and no existing
                            // alarm is touched.
                            if (response.isSuccess() && response.getVisits().size() > 0) {
                                // The visits are copied into a new list before sorting, so the
                                // response's own list keeps its order.
                                List<Visit> visits = new ArrayList<>(response.getVisits());
                                // Sorting by date makes alarms get scheduled earliest visit first.
                                Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                                long currentTime = System.currentTimeMillis();
                                for (Visit visit : visits) {
                                    // Time window 2 hours from now
                                    long initiatedAheadMs = visit.getStartDateTime().getTime() - currentTime;
                                    if (!VisitValidator.isExcluded(visit) && initiatedAheadMs <= 2 * 60 * 60 * 1000) {
                                        // A null signed-in flag counts as not signed in, so such a
                                        // visit still gets an alarm.
                                        if (null == visit.getSignedIn() || !visit.getSignedIn()) {
                                            AlarmScheduler.scheduleGeofenceAlarm(EngageGeoFenceService.this, visit);
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // Sends the request; the listeners above run when it completes.
                    visitsRequest.enqueue();
                }
            } else if (Geofence.GEOFENCE_TRANSITION_EXIT == geofenceTransition) {
                Logger.tag("GeoFence").info("User exited the area");
                // Leaving the area asks AlarmScheduler to cancel geofence alarms, with no guest
                // check.
                AlarmScheduler.cancelGeofenceAlarms(EngageGeoFenceService.this);
            }
        }
    }
}
