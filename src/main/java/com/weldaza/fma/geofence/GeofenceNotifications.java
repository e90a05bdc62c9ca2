/*
 * Builds and posts the app's visit check-in and review notifications. A check-in notification
 * opens SplashActivity with the visit attached. For a new or failed check-in, it also adds an
 * action that broadcasts the visit to QuickCheckinReceiver, while other visit types cancel the
 * visit's notification instead. One id derived from the visit's hash keys the notification and
 * both pending intents, so showing, updating and cancelling address the same one. The sound comes
 * from a stored preference, and channelId names a channel per chosen sound. Exceptions while
 * building are logged and the notification is skipped.
 */
package com.weldaza.fma.geofence;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.session.SessionManager;

import com.weldaza.fma.Application;
import com.weldaza.fma.data.Session;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReviewEvent;
import com.weldaza.fma.util.AnalyticsTracker;
import com.weldaza.fma.util.DateFormats;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.mightypilates.R;
import com.mindbodyonline.android.util.JsonUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import core.logging.Logger;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

@Instrumented
public class GeofenceNotifications
{
    /**
     * showVisitNotification builds a notification only for NEW_CHECKIN and CHECKIN_FAILED; the
     * other kinds cancel the visit's notification.
     */
    public enum NotificationType
    {
        /**
         * Gets the plain quick check-in action label.
         */
        NEW_CHECKIN,
        /**
         * Goes to the default branch of showVisitNotification, which removes the visit's
         * notification.
         */
        CHECKIN_SUCCEED,
        /**
         * Gets the retry label on the quick check-in action.
         */
        CHECKIN_FAILED,
        /**
         * Handled like CHECKIN_SUCCEED by showVisitNotification; review notifications go through
         * showReviewNotification instead.
         */
        VISIT_REVIEW
    }

    /**
     * Creates a notification for the given booking triggered from a geofence
     */
    private static void showCheckinNotification(Context context, Visit visit, NotificationType notificationType)
    {
        // Any exception while building is caught and logged, so a bad visit leaves no notification
        // rather than failing the caller.
        try {
            final DateFormat tf = DateFormats.getTimeFormat();

            // fromHtml turns HTML markup in the visit name into plain text before it is put into
            // the message beside the formatted start time.
            String details = context.getString(R.string.geofence_notification_detail_class,
                    Html.fromHtml(visit.getName()).toString(),
                    tf.format(visit.getStartDateTime()));

            final String uriString = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_notification_sound), null);
            // A missing preference gives the system default sound, an empty stored string gives a
            // null URI (no sound), and any other value is parsed as the sound's URI.
            Uri uri = uriString == null ? Settings.System.DEFAULT_NOTIFICATION_URI : uriString.isEmpty() ? null : Uri.parse(uriString);

            // This is the pending intent used to checkin
            // set up the action in the notification to trigger the checkin
            Intent intent = new Intent(context, QuickCheckinReceiver.class);
            // The action string lets the receiver recognise a quick check-in broadcast.
            intent.setAction(QuickCheckinReceiver.quickCheckinAction);
            // The cast throws if the visit is not Parcelable, and the catch below then drops the
            // notification.
            intent.putExtra(QuickCheckinReceiver.extraVisit, (Parcelable) visit);

            // The request code is the visit's notification id, so each visit gets its own
            // broadcast. FLAG_UPDATE_CURRENT refreshes the extras of an existing one for the same
            // visit.
            PendingIntent sendPendingIntent = PendingIntent.getBroadcast(context, notificationId(visit), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Add text for the action
            String quickCheckinText = null;
            // This method is reached only for NEW_CHECKIN and CHECKIN_FAILED, so on that path one
            // label is always set.
            if (notificationType == NotificationType.CHECKIN_FAILED) {
                quickCheckinText = context.getString(R.string.geofence_notification_quick_checkin_retry);
            } else if (notificationType == NotificationType.NEW_CHECKIN) {
                quickCheckinText = context.getString(R.string.geofence_notification_quick_checkin);
            }
            // This is the pendingIntent used to re-direct to the Activity
            Intent notificationIntent = new Intent(context, SplashActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("AlarmReceiver.EXTRA_VISIT_CHECK_IN", (Parcelable) visit);

            // The back stack includes SplashActivity's declared parents. Sharing the request code
            // with the broadcast does not clash, because activity and broadcast pending intents
            // are distinct.
            PendingIntent contentIntent = TaskStackBuilder.create(context)
                    .addParentStack(SplashActivity.class)
                    .addNextIntent(notificationIntent)
                    .getPendingIntent(notificationId(visit), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Create and show notification
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context, channelId(context))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(details))
                    .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon))
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(details)
                    .setDefaults(Notification.DEFAULT_VIBRATE)
                    .setSound(uri)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            // Without a label, no action button is added, and tapping only opens the app.
            if (null != quickCheckinText) {
                mBuilder.addAction(0, quickCheckinText, sendPendingIntent);
            }

            final Map<String, String> values = new HashMap<>();
            Session session = Session.getInstance(context);
            // The literal fallback ID is sent when there is no session or no client id.
            values.put("ClientID", session != null && session.getClientId() != null ? session.getClientId() : "Annonymous");
            values.put("ActionType", notificationType.name());
            AnalyticsTracker.getInstance().trackLegacyEvent("GeofenceNotificationReceived", values);

            // If no NotificationManager is returned, nothing is posted, though the analytics event
            // above has already been sent.
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != manager) {
                // Reusing the visit's id replaces its earlier notification, so a failed check-in
                // replaces the new-check-in prompt.
                manager.notify(notificationId(visit), mBuilder.build());
            }
        } catch (Exception e) {
            Logger.logError(e, "Geofence Alarm Notification failed");
        }
    }

    /**
     * The visit must be non-null because notificationId calls its hashCode.
     */
    public static void showVisitNotification(Context context, @NonNull Visit visit, NotificationType notificationType) {
        switch (notificationType) {
            case NEW_CHECKIN:
            case CHECKIN_FAILED:
                showCheckinNotification(context, visit, notificationType);
                break;
            default:
                // Succeeded check-ins and VISIT_REVIEW remove any notification still shown for
                // this visit.
                cancelVisitNotification(context, visit);
                break;
        }
    }

    public static void showReviewNotification(Context context, @NonNull ReviewEvent reviewEvent) {
        // Shows only when the review belongs to the current user and master location; any other
        // event is ignored without logging.
        if (SessionManager.getUser() != null && SessionManager.getUser().getId() == reviewEvent.getUserId()
                && Application.getInstance().getCredentialsManager().getMasterLocationId() == reviewEvent.getMasterLocationId()) {

            try {
                // This label is used for every review type other than APPOINTMENT.
                String visitTypeName = context.getString(R.string.class_text);

                String type = context.getString(R.string.review_notification_text,
                        reviewEvent.getType() == ReviewEvent.ReviewEventType.APPOINTMENT ?
                                context.getString(R.string.appointment_text) : visitTypeName,
                        reviewEvent.getLocationName());

                final String uriString = PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(R.string.preference_key_notification_sound), null);
                Uri uri = uriString == null ? Settings.System.DEFAULT_NOTIFICATION_URI : uriString.isEmpty() ? null : Uri.parse(uriString);

                // The event travels as JSON with the "visitReview" start action, so SplashActivity
                // receives everything it needs from the intent.
                Intent notificationIntent = new Intent(context, SplashActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("StartAction", "visitReview")
                        .putExtra("ReviewEvent", JsonUtils.toJson(reviewEvent));

                // The request code and notification id both come from reviewEvent.hashCode(), so
                // an event with the same hash replaces the earlier notification and its pending
                // intent.
                PendingIntent contentIntent = TaskStackBuilder.create(context)
                        .addParentStack(SplashActivity.class)
                        .addNextIntent(notificationIntent)
                        .getPendingIntent(reviewEvent.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Create and show notification
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                        context, channelId(context))
                        .setLargeIcon(BitmapFactoryInstrumentation.decodeResource(context.getResources(), R.drawable.icon))
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(type)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setSound(uri)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);

                // Unlike the check-in path, analytics is tracked after posting, and only when
                // nothing above threw.
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (null != manager) {
                    manager.notify(reviewEvent.hashCode(), mBuilder.build());
                }

                AnalyticsTracker.getInstance().trackEventArgs("(Rate and Review) | Notification received",
                        new Object[0]);

            } catch (Exception e) {
                Logger.logError(e, "Review Alarm Notification failed");
            }
        }
    }

    public static void cancelVisitNotification(Context context, Visit visit) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            // Uses the same derived id as posting, so only this visit's notification is removed.
            manager.cancel(notificationId(visit));
        }
    }

    /** The notification channel of the member's notification sound (a channel keeps the sound it was created with). */
    public static String channelId(Context context) {
        String sound = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.preference_key_notification_sound), null);
        // With no preference this returns "default". A stored sound gives "default-" plus the hex
        // of its string hash, so changing the sound yields a different channel id, and an empty
        // (silent) value gets its own id too.
        return sound == null ? "default" : "default-" + Integer.toHexString(sound.hashCode());
    }

    private static int notificationId(Visit visit) {
        // Equal visit hashes always give the same id, which ties notify, cancel and both pending
        // intents together for one visit.
        return visit.hashCode() + 12;
    }

    public static void cancelAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != manager) {
            // Removes every notification this app has posted, visit and review alike.
            manager.cancelAll();
        }
    }
}
