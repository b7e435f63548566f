/*
 * Runs an order alert as a foreground service. Each start intent merges its string extras into the
 * instance's order fields and records the order id and a true "sms_token" flag in PreferenceStore.
 * It then posts an ongoing alarm notification with view and stop actions, starts sound through
 * PlaybackController and publishes the current playback in
 * FirebaseMessageService.orderAlertPlayer. stopRunnable is re-posted 3.5 seconds after every
 * start. A stop action sets the flag false and tears everything down through stopAlert. Static
 * helpers build the start intent, start the service as the OS version requires and request a stop,
 * falling back to PlaybackController directly when the service call throws.
 */
package com.melravan.delivery.Service;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import tasks.TimeoutRunnable;

import web.UrlCodec;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import prefs.PreferenceStore;

import java.util.Map;

import alert.AlertPayloads;

import playback.PlaybackController;

public class DeliveryOrderAlertService extends Service {

    private static final String TAG = "DeliveryOrderAlertService";
    private static final String ACTION_START = "com.melravan.delivery.action.START_DELIVERY_ORDER_ALERT";
    private static final String ACTION_STOP = "com.melravan.delivery.action.STOP_DELIVERY_ORDER_ALERT";

    private static final String EXTRA_ORDER_ID = "unique_order_id";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_CLICK_URL = "click_url";
    private static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_STORE = "store";
    private static final String EXTRA_TOTAL = "total";
    private static final String EXTRA_PAYMENT = "payment";
    private static final String EXTRA_ADDRESS = "address";
    private static final String EXTRA_ITEMS = "items";
    private static final String EXTRA_CUSTOMER = "customer";
    private static final String EXTRA_PHONE = "phone";

    private static final String DEFAULT_URL = "https://shop.example/delivery";
    private static final String DEFAULT_TITLE = "Nouvelle livraison disponible";
    private static final String DEFAULT_MESSAGE = "Une commande est prête à être livrée.";

    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * These fields outlive a single command: an extra missing from a later intent keeps the
     * previous value, so details of an earlier order can carry into the next notification.
     */
    public String orderId = "";
    public String title = DEFAULT_TITLE;
    public String message = DEFAULT_MESSAGE;
    public String clickUrl = "";
    public String store = "";
    public String total = "";
    public String payment = "";
    public String address = "";
    public String items = "";
    public String customer = "";
    public String phone = "";
    public long updatedAtMillis = 0L;

    /**
     * Posted 3.5 seconds after each start command and cancelled in stopAlert and onDestroy.
     */
    public final TimeoutRunnable stopRunnable = new TimeoutRunnable(16, this);

    @Override
    public final void onCreate() {
        super.onCreate();
        PlaybackController.init(this);
        AlertPayloads.createNotificationChannels(this);
        Log.i(TAG, "delivery_order_alert_service_created");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart can deliver, is not treated as a stop. The fields
        // then keep their current values and source is logged as "null_intent".
        final String action = intent == null ? null : intent.getAction();
        final String source = intent == null ? "null_intent" : intent.getStringExtra("source");

        if (ACTION_STOP.equals(action)) {
            Log.i(TAG, "delivery_order_alert_service_stop_requested: source=" + source + ", orderId=" + orderId);
            new PreferenceStore(getApplicationContext());
            PreferenceStore.putBoolean("sms_token", Boolean.FALSE);
            // Here the stop path reports with source or "service-stop", and stopAlert reports
            // again with source or "stop_action", so onAlertStopped runs twice per stop action.
            AlertPayloads.onAlertStopped(getApplicationContext(), source == null ? "service-stop" : source);
            stopAlert(source == null ? "stop_action" : source);
            return START_NOT_STICKY;
        }

        // Every field falls back to its own current value, so an intent carrying only an order id
        // changes nothing else.
        orderId = getExtraOrDefault(intent, EXTRA_ORDER_ID, orderId);
        title = getExtraOrDefault(intent, EXTRA_TITLE, title);
        message = getExtraOrDefault(intent, EXTRA_MESSAGE, message);
        clickUrl = getExtraOrDefault(intent, EXTRA_CLICK_URL, clickUrl);
        store = getExtraOrDefault(intent, EXTRA_STORE, store);
        total = getExtraOrDefault(intent, EXTRA_TOTAL, total);
        payment = getExtraOrDefault(intent, EXTRA_PAYMENT, payment);
        address = getExtraOrDefault(intent, EXTRA_ADDRESS, address);
        items = getExtraOrDefault(intent, EXTRA_ITEMS, items);
        customer = getExtraOrDefault(intent, EXTRA_CUSTOMER, customer);
        phone = getExtraOrDefault(intent, EXTRA_PHONE, phone);
        updatedAtMillis = System.currentTimeMillis();

        new PreferenceStore(getApplicationContext());
        if (!isBlank(orderId)) {
            PreferenceStore.putString("order_id", orderId);
        }
        PreferenceStore.putBoolean("sms_token", Boolean.TRUE);

        Intent openIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of its task and delivers
        // this intent to it instead of stacking a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The activity always gets the encoded DEFAULT_URL; clickUrl is only logged.
        openIntent.putExtra("URL", UrlCodec.encode(DEFAULT_URL));
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
        // FLAG_IMMUTABLE gives the explicit mutability flag that newer Android versions demand.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                522021,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent stopIntent = new Intent(this, DeliveryOrderAlertService.class);
        stopIntent.setAction(ACTION_STOP);
        stopIntent.putExtra(EXTRA_SOURCE, "notification_stop_action");
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this,
                522022,
                stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String notificationTitle = isBlank(title) ? DEFAULT_TITLE : title;
        // The short text joins total, order id and store with " • " and skips blanks. For example,
        // total "12,50 €", id "A17" and a blank store give "12,50 € • A17". If all three are
        // blank, it falls back to message, then DEFAULT_MESSAGE.
        final StringBuilder shortBuilder = new StringBuilder();
        appendPart(total, shortBuilder);
        appendPart(orderId, shortBuilder);
        appendPart(store, shortBuilder);
        final String notificationText = shortBuilder.length() == 0
                ? (isBlank(message) ? DEFAULT_MESSAGE : message)
                : shortBuilder.toString();

        // Writes one "Label : value" line per non-blank field, then a blank line and the trimmed
        // message. For example, id "A17" and total "12,50 €" with message "Sonner" give "Commande
        // : A17\nTotal : 12,50 €\n\nSonner".
        final StringBuilder detailsBuilder = new StringBuilder();
        appendLabeled(detailsBuilder, "Commande", orderId);
        appendLabeled(detailsBuilder, "Store", store);
        appendLabeled(detailsBuilder, "Total", total);
        appendLabeled(detailsBuilder, "Paiement", payment);
        appendLabeled(detailsBuilder, "Adresse", address);
        appendLabeled(detailsBuilder, "Client", customer);
        appendLabeled(detailsBuilder, "Téléphone", phone);
        appendLabeled(detailsBuilder, "Articles", items);
        if (!isBlank(message)) {
            if (detailsBuilder.length() > 0) {
                detailsBuilder.append("\n\n");
            }
            detailsBuilder.append(message.trim());
        }
        if (detailsBuilder.length() == 0) {
            detailsBuilder.append(DEFAULT_MESSAGE);
        }
        final String details = detailsBuilder.toString();

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "delivery_order_alert_audio_v3");
        builder.setSmallIcon(R.drawable.ic_launcher_foreground);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(notificationText);
        builder.setSubText("Shop Courier");
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(details);
        builder.setStyle(style);
        builder.setContentIntent(contentIntent);
        // The notification itself is silent because the audible alert is PlaybackController's
        // playback. Ongoing keeps the user from swiping it away, so the stop action or stopAlert
        // ends it.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(false);
        builder.setSilent(true);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setColor(0xFF02B875);
        builder.addAction(R.drawable.ic_launcher_foreground, "Voir la commande", contentIntent);
        builder.addAction(R.drawable.ic_launcher_background, "Arrêter sonnerie", stopPendingIntent);

        // From Android O, a service started with startForegroundService must call startForeground
        // within a few seconds or the system raises an error, so this comes before playback. The
        // fixed id 52202 makes each start replace the same notification.
        startForeground(52202, builder.build());
        PlaybackController.startPlayback(getApplicationContext(), orderId, source == null ? "service-start" : source);
        // A shared static handle, cleared in stopAlert, that holds whatever PlaybackController
        // reports as the current playback.
        FirebaseMessageService.orderAlertPlayer = PlaybackController.currentPlayback();

        Log.i(TAG, "delivery_order_alert_service_started: orderId=" + orderId
                + ", source=" + source
                + ", playing=" + PlaybackController.isPlaying());
        Log.i(TAG, "delivery rich order alert foreground notification shown: orderId=" + orderId
                + ", url=" + clickUrl + ", playing=" + PlaybackController.isPlaying());

        // Removing first keeps a single pending stopRunnable, so a new start restarts the 3.5
        // second delay instead of stacking another.
        handler.removeCallbacks(stopRunnable);
        handler.postDelayed(stopRunnable, 3500L);
        // Because the service is sticky, the system may restart it with a null intent after the
        // process is killed; the null checks above handle that.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Cancels the callback so stopRunnable cannot run after the service is destroyed.
        handler.removeCallbacks(stopRunnable);
        PlaybackController.stopPlayback();
        Log.i(TAG, "delivery_order_alert_service_destroyed: orderId=" + orderId);
        super.onDestroy();
    }

    public final void stopAlert(String source) {
        // Sound stops and the shared player is cleared before the notification goes. Any throw
        // from stopForeground(true), which also removes the notification, is ignored so that
        // stopSelf still runs.
        handler.removeCallbacks(stopRunnable);
        AlertPayloads.onAlertStopped(getApplicationContext(), source);
        PlaybackController.stopPlayback();
        FirebaseMessageService.orderAlertPlayer = null;
        Log.i(TAG, "delivery_order_alert_service_stopped: source=" + source + ", orderId=" + orderId);
        try {
            stopForeground(true);
        } catch (Throwable ignored) {
        }
        stopSelf();
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String orDefault(String value, String fallback) {
        // Non-blank values come back trimmed, e.g. "  A17 " becomes "A17".
        return isBlank(value) ? fallback : value.trim();
    }

    /**
     * Never returns null: a missing extra or a null intent gives the fallback, or "" when the
     * fallback is null too. A present but empty extra is returned as is, so "" can overwrite a
     * field.
     */
    public static String getExtraOrDefault(Intent intent, String key, String fallback) {
        if (intent == null) {
            return fallback == null ? "" : fallback;
        }
        String value = intent.getStringExtra(key);
        return value == null ? (fallback == null ? "" : fallback) : value;
    }

    /**
     * Adds a trimmed value, preceded by " • " unless the builder is empty; a blank value adds
     * nothing.
     */
    public static void appendPart(String value, StringBuilder builder) {
        if (isBlank(value)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append(" • ");
        }
        builder.append(value.trim());
    }

    public static void appendLabeled(StringBuilder builder, String label, String value) {
        if (isBlank(value)) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('\n');
        }
        builder.append(label).append(" : ").append(value.trim());
    }

    /**
     * Returns the first trimmed non-blank value among the keys, in order, or "" if none. Null keys
     * are skipped, and values must be String or null because any other type throws
     * ClassCastException. For example, keys ("order_id", "id") with order_id "  " and id "A17"
     * give "A17".
     */
    public static String firstValue(Map data, String... keys) {
        for (String key : keys) {
            if (key == null) {
                continue;
            }
            String value = (String) data.get(key);
            if (!isBlank(value)) {
                return value.trim();
            }
        }
        return "";
    }

    public static Intent buildAlertIntent(Context context,
                                          String orderId,
                                          String title,
                                          String message,
                                          String source) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context.getApplicationContext(), DeliveryOrderAlertService.class);
        intent.setAction(ACTION_START);
        // Extras are normalized here: the id is trimmed or set to "", a blank title, message or
        // source is replaced by its default, and the click URL is always DEFAULT_URL.
        intent.putExtra(EXTRA_ORDER_ID, orderId == null ? "" : orderId.trim());
        intent.putExtra(EXTRA_TITLE, orDefault(title, DEFAULT_TITLE));
        intent.putExtra(EXTRA_MESSAGE, orDefault(message, DEFAULT_MESSAGE));
        intent.putExtra(EXTRA_CLICK_URL, DEFAULT_URL);
        intent.putExtra(EXTRA_SOURCE, orDefault(source, "unknown"));
        return intent;
    }

    public static void startAlert(Context context, Intent intent, String orderId, String source) {
        if (context == null || intent == null) {
            return;
        }
        try {
            // From Android O, a background app may not start a plain service, so
            // startForegroundService is used and the service must then call startForeground, as
            // onStartCommand does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context.getApplicationContext(), intent);
            } else {
                context.getApplicationContext().startService(intent);
            }
            Log.i(TAG, "delivery_order_alert_service_start_requested: orderId=" + orderId
                    + ", source=" + source);
        } catch (Throwable t) {
            Log.w(TAG, "delivery_order_alert_service_start_failed", t);
            // If the start throws, the sound plays directly with source "service-start-fallback",
            // without the notification or the stop timer.
            PlaybackController.startPlayback(context.getApplicationContext(), orderId, "service-start-fallback");
        }
    }

    public static void requestStop(Context context, String source) {
        if (context == null) {
            return;
        }
        // Stopping uses plain startService because the stop branch never calls startForeground,
        // which a foreground start would require.
        Intent intent = new Intent(context.getApplicationContext(), DeliveryOrderAlertService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_SOURCE, source);
        try {
            context.getApplicationContext().startService(intent);
        } catch (Throwable t) {
            Log.w(TAG, "delivery_order_alert_service_stop_request_failed", t);
            // If the service cannot be reached, for example because a background start is blocked
            // on Android O and later, playback is stopped directly.
            PlaybackController.stopPlayback();
        }
    }
}
