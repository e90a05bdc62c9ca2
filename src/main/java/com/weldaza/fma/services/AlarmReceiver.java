/*
 * Turns the two alarm broadcasts into notifications. The action decides which JSON extra is read
 * and which model it is decoded into. A decoded review event or visit is then handed to
 * GeofenceNotifications, and in this receiver a visit is shown only as a new check-in
 * notification. Any other action is only logged.
 */
package com.weldaza.fma.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.geofence.GeofenceNotifications;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.mindbodyonline.android.util.JsonUtils;

import core.logging.Logger;

/**
 * Receives the alarms {@link com.weldaza.fma.util.AlarmScheduler} sets: the review reminder after a class
 * and the check-in reminder before a booked visit, and posts their notifications.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_REVIEW = "com.weldaza.fma.services.AlarmReceiver.ACTION_REVIEW";
    public static final String ACTION_VISIT = "com.weldaza.fma.services.AlarmReceiver.ACTION_VISIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_REVIEW.equals(action)) {
            // The extra names must match the keys the alarm was scheduled with. A missing extra,
            // or JSON that decodes to null, shows nothing.
            String json = intent.getStringExtra("ReviewEvent");
            ReviewEvent reviewEvent = json == null ? null : JsonUtils.fromJson(json, ReviewEvent.class);
            if (reviewEvent != null) {
                GeofenceNotifications.showReviewNotification(context, reviewEvent);
            }
        } else if (ACTION_VISIT.equals(action)) {
            String json = intent.getStringExtra("AlarmReceiver.VISIT");
            Visit visit = json == null ? null : JsonUtils.fromJson(json, Visit.class);
            if (visit != null) {
                GeofenceNotifications.showVisitNotification(context, visit,
                        GeofenceNotifications.NotificationType.NEW_CHECKIN);
            }
        } else {
            Logger.log("AlarmReceiver: unknown action %s", action);
        }
    }
}
