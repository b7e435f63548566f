/*
 * Keeps one pending delivery order alert in preferences under the "delivery_order_alert_" prefix,
 * shows it as a notification and signals MainActivity through two package-local broadcasts.
 * showOrderNotification writes every field, then the pending flag, then posts the notification and
 * sends ACTION_SHOW. onAlertStopped removes the same keys, cancels that notification and sends
 * ACTION_CLEAR. Both use ORDER_NOTIFICATION_ID, so a new order replaces the previous notification
 * instead of adding a second one. Both also build a PreferenceStore before calling its static
 * methods.
 */
package alert;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import prefs.PreferenceStore;

/**
 * The stored order alert that MainActivity shows, its notification, and the broadcasts that tell
 * a running MainActivity to show or clear it.
 */
public final class AlertPayloads {
    /**
     * Both actions are sent with setPackage, so only receivers inside this app get them, and those
     * receivers must register for these exact strings.
     */
    public static final String ACTION_SHOW = "com.melravan.delivery.action.SHOW_ORDER_ALERT";
    public static final String ACTION_CLEAR = "com.melravan.delivery.action.CLEAR_ORDER_ALERT";
    /**
     * Serves as both the notification id and the PendingIntent request code, so notify, cancel and
     * the tap intent all refer to the same single slot.
     */
    public static final int ORDER_NOTIFICATION_ID = 52203;
    private static final String PREFIX = "delivery_order_alert_";
    /**
     * Index-aligned with the values array in showOrderNotification: KEYS[i] stores values[i], so a
     * new field has to go at the same position in both. Index 0, "pending", is written separately
     * as a boolean.
     */
    private static final String[] KEYS = {"pending", "order_id", "unique_order_id", "title", "message", "store",
            "total", "payment", "address", "items", "customer", "phone", "url", "source", "received_at"};

    private AlertPayloads() {
    }

    /** Creates the channels the app posts to; creating an existing channel changes nothing. */
    public static void createNotificationChannels(Context context) {
        // Channels exist only from Android 8.0 (API 26). Older releases ignore the builder's
        // channel id, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The sound has to be set before the channel is created, because Android ignores later
        // sound changes on an existing channel.
        NotificationChannel alertAudio = new NotificationChannel("delivery_order_alert_audio_v3",
                "Alertes de commande", NotificationManager.IMPORTANCE_HIGH);
        // The ringing comes from PlaybackController, so the channel itself is silent.
        alertAudio.setSound(null, null);
        // The order notification below posts to this channel, which keeps the default notification
        // sound because no sound is set on it.
        manager.createNotificationChannel(new NotificationChannel("delivery_orders", "Commandes",
                NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(alertAudio);
        // Low importance means this channel posts without sound or a heads-up display.
        manager.createNotificationChannel(new NotificationChannel("background_notification_channel",
                "Service de notification", NotificationManager.IMPORTANCE_LOW));
    }

    /**
     * Stores the alert for MainActivity.showOrderAlertIfPending, posts its notification (a tap opens
     * url, which the caller has encoded) and tells a running MainActivity to show it.
     */
    public static void showOrderNotification(Context context, String orderId, String uniqueOrderId, String title,
                                             String message, String store, String total, String payment,
                                             String address, String items, String customer, String phone,
                                             String url, String source) {
        // Built only for its effect and not kept, before the static PreferenceStore calls that
        // follow.
        new PreferenceStore(context);
        // Slot 0 stays null because the loop starts at 1. The last slot stamps the receive time as
        // epoch milliseconds in text form.
        String[] values = {null, orderId, uniqueOrderId, title, message, store, total, payment, address, items,
                customer, phone, url, source, String.valueOf(System.currentTimeMillis())};
        for (int i = 1; i < KEYS.length; i++) {
            PreferenceStore.putString(PREFIX + KEYS[i], values[i]);
        }
        // Written after all the fields, so they are already stored by the time the flag says an
        // alert is pending.
        PreferenceStore.putBoolean(PREFIX + "pending", true);

        // Done on every alert so that posting never targets a missing channel; creating the
        // channels again changes nothing.
        createNotificationChannels(context);
        Intent open = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP delivers the tap to an existing MainActivity through
        // onNewIntent, instead of stacking a new instance.
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("URL", url);
        // FLAG_UPDATE_CURRENT rewrites the extras of the PendingIntent held under this request
        // code, so a tap opens the newest url rather than the first order's. An explicit
        // mutability flag is required on Android 12 and later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, ORDER_NOTIFICATION_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "delivery_orders")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(ORDER_NOTIFICATION_ID, builder.build());
        // Sent after storing, so a MainActivity that reacts by reading the stored alert finds it
        // complete.
        context.sendBroadcast(new Intent(ACTION_SHOW).setPackage(context.getPackageName()));
        Log.i("AlertPayloads", "delivery order alert stored: order=" + uniqueOrderId + "/" + orderId + ", source=" + source);
    }

    /**
     * Ends the stored alert: clears it, cancels its notification and tells a running MainActivity
     * to close the alert dialog.
     */
    public static void onAlertStopped(Context context, String source) {
        new PreferenceStore(context);
        // Removes all fifteen keys, "pending" included, so no stored alert remains.
        for (String key : KEYS) {
            PreferenceStore.remove(PREFIX + key);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that has no posted notification does nothing, so a repeated stop is
        // harmless.
        manager.cancel(ORDER_NOTIFICATION_ID);
        context.sendBroadcast(new Intent(ACTION_CLEAR).setPackage(context.getPackageName()));
        Log.i("AlertPayloads", "delivery order alert cleared, source=" + source);
    }
}
