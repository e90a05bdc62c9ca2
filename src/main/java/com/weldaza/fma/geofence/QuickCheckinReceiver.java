/*
 * Handles a quick check-in broadcast that carries a Visit, sends an update-visit request for its
 * id, and shows a success or failure notification through GeofenceNotifications depending on the
 * reply. Each receiver instance tracks one request at a time, and starting a new one cancels the
 * previous one. Analytics events are recorded when the check-in is pressed, when it succeeds or
 * fails, and as a self sign-in event whose error flag reflects the server's success field.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.network.service.request.UpdateVisitRequest;
import com.weldaza.fma.util.AnalyticsTracker;

public class QuickCheckinReceiver extends BroadcastReceiver {

    // Broadcast intent info
    public static final String quickCheckinAction = Application.packageName + ".ACTION_QUICK_CHECKIN";
    /**
     * Extras key under which the parcelable Visit is sent.
     */
    public static final String extraVisit = Application.packageName + ".EXTRA_VISIT";

    /**
     * The request in flight, set back to null by both callbacks.
     */
    private UpdateVisitRequest checkinRequest;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Only the presence of the visit extra is checked, not the intent action.
        if (null != intent.getExtras() && intent.getExtras().containsKey(extraVisit)) {
            AnalyticsTracker.getInstance().trackEvent("QuickCheckinPressed");

            Visit visit = intent.getExtras().getParcelable(extraVisit);
            if (null != visit) {
                // A visit extra that cannot be read as a Visit is dropped after the press has
                // already been tracked.
                performQuickCheckin(context, visit);
            }
        }
    }

    private void performQuickCheckin(final Context context, @NonNull final Visit visit) {
        if (null != checkinRequest) {
            checkinRequest.cancel();
        }

        // Only the id is sent, while the whole visit is kept for the failure notification.
        final long visitId = visit.getId();
        checkinRequest = new UpdateVisitRequest(visitId,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error the notification shows the original visit, because no
                        // updated one exists.
                        onCheckinFailed(context, visit);
                        checkinRequest = null;
                        AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Self sign in",
                                new Object[]{"Error", Boolean.valueOf(true)});
                    }
                },
                new Response.Listener<UpdateClientVisitsResponse>() {
                    @Override
                    public void onResponse(UpdateClientVisitsResponse updateClientVisitsResponse) {
                        // A check-in counts as succeeded only when the response reports success
                        // and the first returned visit has signedIn TRUE. A null signedIn counts
                        // as failed.
                        if (updateClientVisitsResponse.isSuccess()) {
                            Visit updatedVisit = updateClientVisitsResponse.getVisits().get(0);
                            if (Boolean.TRUE.equals(updatedVisit.getSignedIn())) {
                                onCheckinSucceeded(context, updatedVisit);
                            } else {
                                // A failure notification here uses the server's copy of the visit,
                                // not the one that was sent.
                                onCheckinFailed(context, updatedVisit);
                            }
                        } else {
                            onCheckinFailed(context, visit);
                        }
                        // The error flag is the inverse of isSuccess, so a successful response
                        // whose visit is not signed in is still logged with Error false.
                        AnalyticsTracker.getInstance().trackEventArgs("(Booking) | Self sign in",
                                new Object[]{"Error", Boolean.valueOf(!updateClientVisitsResponse.isSuccess())});

                        checkinRequest = null;
                    }
                });
        checkinRequest.enqueue();
    }

    private void onCheckinSucceeded(Context context, @NonNull Visit visit) {
        AnalyticsTracker.getInstance().trackEvent("QuickCheckinSucceed");
        GeofenceNotifications.showVisitNotification(context, visit, GeofenceNotifications.NotificationType.CHECKIN_SUCCEED);
    }

    private void onCheckinFailed(Context context, @NonNull Visit visit) {
        AnalyticsTracker.getInstance().trackEvent("QuickCheckinFailed");
        GeofenceNotifications.showVisitNotification(context, visit, GeofenceNotifications.NotificationType.CHECKIN_FAILED);
    }

}
