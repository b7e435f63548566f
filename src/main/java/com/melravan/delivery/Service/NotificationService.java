/*
 * Keeps the socket connection alive from a foreground service. onCreate prepares preferences,
 * playback and notification channels. onStartCommand acts only on an explicit action: the stop
 * action disconnects the socket and ends the service. The start action posts an ongoing
 * low-priority notification and connects the socket when logged_in and has_socket are both set.
 * Any other start, including a null intent, is ignored and stopped. onDestroy disconnects as well.
 */
package com.melravan.delivery.Service;

import androidx.core.app.NotificationCompat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import prefs.PreferenceStore;

import socket.NotificationController;

import playback.PlaybackController;

import alert.AlertPayloads;

public class NotificationService extends Service {

    @Override
    public final void onCreate() {
        super.onCreate();
        new PreferenceStore(this);

        PlaybackController.init(this);
        AlertPayloads.createNotificationChannels(this);
    }

    @Override
    public final void onDestroy() {
        NotificationController.disconnect();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and ends up in the ignore branch below.
        String action = intent == null ? null : intent.getAction();
        if ("stop_notification_service".equals(action)) {
            NotificationController.disconnect();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!"start_notification_service".equals(action)) {
            Log.d("NotificationService", "Ignoring NotificationService start without explicit action");
            // stopSelf(startId) stops the service only if no newer start request has arrived
            // since.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Uses the background channel created in onCreate.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "background_notification_channel");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("Notification Service");
        builder.setContentText("Running");
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);

        // Puts the service in the foreground with fixed notification id 1, before connecting.
        startForeground(1, builder.build());

        if (PreferenceStore.getBoolean("logged_in") && PreferenceStore.getBoolean("has_socket")) {

            NotificationController.connect(getApplicationContext(), PreferenceStore.getString("UserId"));
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
