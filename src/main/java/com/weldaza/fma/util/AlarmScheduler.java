/*
 * Schedules and cancels two kinds of AlarmManager broadcasts to AlarmReceiver: review prompts that
 * fire five minutes after a class or appointment ends, and visit alarms that fire shortly before a
 * visit starts. A review alarm is identified by the ReviewEvent's hashCode, used as both the
 * PendingIntent request code and the data URI authority, so cancelReview only matches if it
 * rebuilds an equal event from the same arguments. Visit alarm request codes are kept in default
 * SharedPreferences, so cancelGeofenceAlarms can cancel them all later without having the visits.
 */
package com.weldaza.fma.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.session.SessionManager;

import com.weldaza.fma.data.Session;
import com.weldaza.fma.geofence.GeofenceNotifications;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.services.AlarmReceiver;
import com.mindbodyonline.android.util.JsonUtils;
import com.mindbodyonline.domain.User;

import core.logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class AlarmScheduler {

    /**
     * To remove this alarm, call cancelAppointmentReview with the same arguments and the same
     * signed-in user, because all of them feed the hash that identifies it.
     */
    public static void scheduleAppointmentReview(Context context, int gymId, int schedItemId, String serviceName, Date endDate) {
        AlarmScheduler.scheduleReview(context, ReviewEvent.ReviewEventType.APPOINTMENT, gymId, schedItemId, serviceName, endDate);
    }

    public static void scheduleClassReview(Context context, int gymId, int classId, String serviceName, Date endDate) {
        AlarmScheduler.scheduleReview(context, ReviewEvent.ReviewEventType.CLASS, gymId, classId, serviceName, endDate);
    }

    public static void cancelAppointmentReview(Context context, int gymId, int schedItemId, String serviceName, Date endDate) {
        AlarmScheduler.cancelReview(context, ReviewEvent.ReviewEventType.APPOINTMENT, gymId, schedItemId, serviceName, endDate);
    }

    public static void cancelClassReview(Context context, int gymId, int classId, String serviceName, Date endDate) {
        AlarmScheduler.cancelReview(context, ReviewEvent.ReviewEventType.CLASS, gymId, classId, serviceName, endDate);
    }

    /**
     * Returns silently when no user is signed in. Otherwise it starts a new thread for the work
     * and returns before the alarm is set.
     */
    public static void scheduleReview(Context context, ReviewEvent.ReviewEventType reviewEventType, int gymId, int schedItemId, String serviceName, Date endDate) {
        User user = SessionManager.getUser();
        if(user == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent reviewIntent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REVIEW);

                Bundle bundle = new Bundle();
                ReviewEvent reviewEvent = new ReviewEvent(gymId, user.getId(), schedItemId, serviceName, endDate, reviewEventType);

                String serializedReviewEvent = JsonUtils.toJson(reviewEvent);
                bundle.putString("ReviewEvent", serializedReviewEvent);

                reviewIntent.putExtras(bundle);
                // Extras are ignored when the system matches PendingIntents, so this hash-based
                // URI keeps the intents for different events apart. The same hash is also passed
                // as the request code below.
                reviewIntent.setData(new Uri.Builder().scheme("reviewalarm").authority(Integer.toString(reviewEvent.hashCode())).build());

                // The alarm fires five minutes after the end time. For example, an endDate of
                // 10:00 gives 10:05.
                int minutes = 5;
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                calendar.add(Calendar.MINUTE, minutes);

                // FLAG_UPDATE_CURRENT lets a reschedule of an equal event replace the old extras.
                // Calling set with the same PendingIntent replaces the earlier alarm time.
                PendingIntent reviewAlarm =
                        PendingIntent.getBroadcast(context, reviewEvent.hashCode(), reviewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                if(mgr != null) {
                    mgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), reviewAlarm);
                }
            }
        }).start();
    }

    public static void cancelReview(Context context, ReviewEvent.ReviewEventType reviewEventType, int gymId, int schedItemId, String serviceName, Date endDate) {
        User user = SessionManager.getUser();
        if(user == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent reviewIntent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REVIEW);
                // This must equal the scheduled event, including the current user's id. If a
                // different user is signed in, the hash differs and nothing is cancelled.
                ReviewEvent reviewEvent = new ReviewEvent(gymId, user.getId(), schedItemId, serviceName, endDate, reviewEventType);
                reviewIntent.setData(new Uri.Builder().scheme("reviewalarm").authority(Integer.toString(reviewEvent.hashCode())).build());

                PendingIntent reviewAlarm =
                        PendingIntent.getBroadcast(context, reviewEvent.hashCode(), reviewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                if(mgr != null) {
                    // Cancel matches on action, component, data URI and request code, not extras,
                    // so the bundle need not be rebuilt here.
                    mgr.cancel(reviewAlarm);
                }
            }
        }).start();
    }

    /**
     * Reads the lead time from the gym's settings and falls back to 10 minutes when the gym info,
     * its settings or the value is null.
     */
    public static void scheduleGeofenceAlarm(Context context, Visit visit) {
        Session session = Session.getInstance(context);

        int defaultMin = 10;
        Integer geofenceAlarmMinutesInt = session.getGymInfo() == null || session.getGymInfo().getSettings() == null
                ? null : session.getGymInfo().getSettings().getSelfCheckinAlarmMin();
        int minutesBefore = geofenceAlarmMinutesInt == null ? defaultMin : geofenceAlarmMinutesInt;

        Calendar now = Calendar.getInstance();
        Calendar classStartTime = Calendar.getInstance();
        classStartTime.setTime(visit.getStartDateTime());

        // Visits that already started or have no fixed time get no alarm and are not recorded.
        if(now.after(classStartTime) || visit.isVisitTimeTBD()) return;

        long millis = classStartTime.getTimeInMillis() - now.getTimeInMillis();
        long minutes = millis / 60000;
        // When the start is closer than the lead time, the lead shrinks to the whole minutes left.
        // For example, with a start at 10:00:00, a current time of 9:52:30 and a lead of 10,
        // millis is 450000, the lead becomes 7 and the alarm time is 9:53:00.
        if(millis < minutesBefore * 60000) {
            minutesBefore = (int)minutes;
        }
        Logger.log("Geofence Alarm setting alarm before %1$d minutes", minutesBefore);

        classStartTime.add(Calendar.MINUTE, -1 * minutesBefore);
        // Dropping seconds and milliseconds aligns the alarm to the minute. It can therefore fire
        // up to a minute early: a start at 10:00:45 with a 10-minute lead gives 9:50:00.
        classStartTime.set(Calendar.SECOND, 0);
        classStartTime.set(Calendar.MILLISECOND, 0);

        Intent geofenceIntent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_VISIT);
        geofenceIntent.putExtra("AlarmReceiver.VISIT", JsonUtils.toJson(visit));

        // cancelAlarm has no visit to rebuild this code from, so the derived request code is saved
        // below.
        int classId = visit.hashCode();
        int alarmId = classId + 11;
        PendingIntent geofenceAlarm =
                PendingIntent.getBroadcast(context, alarmId, geofenceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The list is loaded before the alarm is set so the new id can be appended and written
        // back.
        ArrayList<Integer> alarmList = loadAlarmIds(context);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            int alarmType = AlarmManager.RTC; // does not wake the device
            alarmManager.set(alarmType, classStartTime.getTimeInMillis(), geofenceAlarm);
        }

        // Nothing removes duplicates. Scheduling the same visit twice stores its id twice, which
        // only means cancelAlarm runs twice for it.
        alarmList.add(alarmId);

        saveAlarmIds(context, alarmList);

        Logger.log("Geofence Alarm (%1$d) registered for %2$s", alarmId, classStartTime);
    }

    /**
     * Cancels every stored visit alarm, clears the stored list and dismisses all geofence
     * notifications.
     */
    public static void cancelGeofenceAlarms(Context context) {
        ArrayList<Integer> alarmList = loadAlarmIds(context);

        for(Integer alarmId : alarmList) {
            cancelAlarm(context, alarmId);
        }

        // loadAlarmIds treats a missing or unreadable stored value as an empty list.
        saveAlarmIds(context, null);
        GeofenceNotifications.cancelAllNotifications(context);
    }

    /**
     * This intent carries no extras but still matches the scheduled one, because extras are
     * ignored in matching. FLAG_CANCEL_CURRENT also cancels the existing PendingIntent itself.
     */
    private static void cancelAlarm(Context context, Integer alarmId) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_VISIT);
        PendingIntent geofencePendingIntent =
                PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null) {
            alarmManager.cancel(geofencePendingIntent);
        }
    }

    /**
     * Never returns null. A missing key or a deserialization failure yields a new empty list, and
     * the failure is logged.
     */
    private static ArrayList<Integer> loadAlarmIds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = "GeofenceAlarmReceiver.SAVED_ALARM_IDS";
        String alarmListString = prefs.getString(key, null);
        ArrayList<Integer> alarmList = null;
        if(alarmListString != null) {
            try {
                // The cast is unchecked. The stored value is expected to be the ArrayList written
                // by saveAlarmIds.
                alarmList = (ArrayList<Integer>)ObjectSerializer.deserialize(alarmListString);
            }
            catch(Exception e) {
                Logger.logError(e, "Error while trying to load alarmListString data from preferences");
            }
        }

        if(alarmList == null) {
            alarmList = new ArrayList<Integer>();
        }

        return alarmList;
    }

    /**
     * If serialization fails, a null string is written, so later loads see an empty list and the
     * ids held before are lost.
     */
    private static void saveAlarmIds(Context context, ArrayList<Integer> list) {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

        String serializedLocationSettings = null;
        try {
            serializedLocationSettings = ObjectSerializer.serialize(list);
        }
        catch(Exception e) {
            Logger.logError(e, "Error while trying to save locationSettings data");
        }

        prefs.putString("GeofenceAlarmReceiver.SAVED_ALARM_IDS", serializedLocationSettings);
        // apply writes to disk asynchronously, but the new value is visible at once to later reads
        // in this process.
        prefs.apply();
    }
}
