/*
 * Turns each broadcast that carries a "message" string extra into a notification on the channel
 * that GeofenceNotifications provides; broadcasts without that extra are ignored. Tapping the
 * notification starts SplashActivity with the text under EXTRA_MESSAGE.
 */
package com.weldaza.fma.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.weldaza.fma.geofence.GeofenceNotifications;
import com.weldaza.fma.views.SplashActivity;
import com.weldaza.mightypilates.R;

/**
 * Receives the studio's push messages from the push service and posts each as a notification. Its tap
 * starts the app with the message in {@link #EXTRA_MESSAGE}, which opens the studio's messages.
 */
public class GcmMessageReceiver extends BroadcastReceiver {

    public static final String EXTRA_MESSAGE = "com.weldaza.fma.messaging.EXTRA_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        if (message == null) {
            return;
        }
        // NEW_TASK is required because a receiver's context has no activity task; CLEAR_TOP
        // removes activities above an existing splash instead of stacking another.
        Intent open = new Intent(context, SplashActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(EXTRA_MESSAGE, message);
        // The message's hash code is both the request code and the notification id. A repeated
        // identical message therefore reuses the same pending intent and replaces its notification
        // rather than adding one. FLAG_UPDATE_CURRENT refreshes the extras of a reused intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, message.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, GeofenceNotifications.channelId(context))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, and the message is then dropped without a
        // notification.
        if (manager != null) {
            manager.notify(message.hashCode(), builder.build());
        }
    }
}
