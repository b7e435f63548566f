/*
 * Handles incoming Firebase Cloud Messaging data pushes and token refreshes for the courier app.
 * onMessageReceived works in stages. It may first reconnect the socket or launch the app. Next it
 * tears down any active order alert for stop or terminal pushes. It then drops pushes that the
 * login and socket state rule out. Finally it either routes delivery order pushes to
 * DeliveryOrderAlertService, as a rich notification plus a foreground alert intent, or posts a
 * plain notification with an optional downloaded image. State is shared through PreferenceStore
 * keys (order_id, has_socket, logged_in), static fields on MainActivity and the static
 * orderAlertPlayer.
 */
package com.melravan.delivery.Service;

import androidx.core.app.NotificationCompat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import prefs.PreferenceStore;

import socket.NotificationController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Random;

import alert.AlertPayloads;

import push.AppLauncher;

import playback.PlaybackController;

import web.UrlCodec;

public class FirebaseMessageService extends FirebaseMessagingService {

    /**
     * Set to PlaybackController's current playback after an order alert is routed, and nulled when
     * a stop push tears the alert down; being static, it is reachable without an instance of this
     * service.
     */
    public static MediaPlayer orderAlertPlayer;

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Creates a PreferenceStore bound to this service before the static PreferenceStore reads
        // and writes that follow.
        new PreferenceStore(this);
        Map<String, String> data = remoteMessage.getData();
        Log.d("FirebaseMessageService", "onMessageReceived: " + data);

        // When MainActivity.firebaseApp is already set, only the socket is reconnected, and only
        // if has_socket is true; otherwise AppLauncher is started. Either way processing continues
        // below.
        if (data.containsKey("trigger_app")) {
            if (MainActivity.firebaseApp != null) {
                if (PreferenceStore.getBoolean("has_socket")) {
                    NotificationController.connect(this, PreferenceStore.getString("UserId"));
                }
            } else {
                new AppLauncher(this);
            }
        }

        // The id prefers unique_order_id over order_id, and blanks are skipped. Example: with
        // stored order_id "42", a stop carrying order_id "17" returns untouched, while one
        // carrying "42" or no id stops the alert.
        if ("yes".equals(data.get("stop_playing"))
                || isTerminalDeliveryOrderPush(data)) {
            String orderId = firstNonBlank(data.get("unique_order_id"), data.get("order_id"));
            String currentOrderId = PreferenceStore.getString("order_id");
            // A stop push without an order id stops whatever alert is active.
            if (orderId != null && !orderId.isEmpty() && !orderId.equals(currentOrderId)) {
                return;
            }
            // Teardown stops the alert service, playback and alert state, clears the shared player
            // and any alert UI, resets sms_token, then returns so no notification is posted for a
            // stop push.
            DeliveryOrderAlertService.requestStop(getApplicationContext(), "fcm_stop_playing");
            PlaybackController.stopPlayback();
            AlertPayloads.onAlertStopped(getApplicationContext(), "fcm_stop_playing");
            orderAlertPlayer = null;
            if (MainActivity.resumeDialog != null && MainActivity.resumeDialog.isShowing()) {
                MainActivity.resumeDialog.dismiss();
            }
            MainActivity.dismissOrderAlert("fcm_stop_playing");
            PreferenceStore.putBoolean("sms_token", false);
            return;
        }

        // Order pushes pass even when logged out; all other pushes need logged_in.
        boolean deliveryOrderPush = isDeliveryOrderPush(data);
        if (!deliveryOrderPush && !PreferenceStore.getBoolean("logged_in")) {
            return;
        }
        boolean sendNotification = "yes".equals(data.get("general_notification"));

        // With has_socket false every push reaching here proceeds; with it true, a push passes
        // only if it is an order push, has general_notification "yes", or carries a has_socket
        // key.
        boolean hasSocket = PreferenceStore.getBoolean("has_socket");
        if (!(deliveryOrderPush
                || !hasSocket
                || sendNotification
                || data.containsKey("has_socket"))) {
            return;
        }

        PlaybackController.init(this);

        // Default link; for non-order pushes a non-blank click_action wins, then a non-blank
        // order_url. Order pushes always keep this default.
        String clickAction = "https://courier-app.example/delivery";
        if (!isDeliveryOrderPush(data)) {
            if (data.get("click_action") != null && !data.get("click_action").trim().isEmpty()) {
                clickAction = data.get("click_action");
            } else {
                if (data.get("order_url") != null && !data.get("order_url").trim().isEmpty()) {
                    clickAction = data.get("order_url");
                }
            }
        }

        // Overwritten for every push that gets this far, general notifications included, and it
        // falls back to "0". A later stop push carrying an id is compared against this value. Only
        // null is tested here, so an empty id is stored as-is.
        if (data.get("unique_order_id") != null) {
            PreferenceStore.putString("order_id", data.get("unique_order_id"));
        } else {
            if (data.get("order_id") != null) {
                PreferenceStore.putString("order_id", data.get("order_id"));
            } else {
                PreferenceStore.putString("order_id", "0");
            }
        }

        // Order pushes take two steps: a rich notification through AlertPayloads, then an alert
        // intent for DeliveryOrderAlertService. Each field passes several candidate payload keys
        // to firstValue, and title and body get French defaults through orDefault.
        if (isDeliveryOrderPush(data)) {
            Context context = getApplicationContext();
            if (context != null) {
                new PreferenceStore(context.getApplicationContext());
                String uniqueOrderId = DeliveryOrderAlertService.firstValue(data,
                        "unique_order_id", "order_unique_id", "uniqueOrderId"
                );
                String orderId = DeliveryOrderAlertService.firstValue(data,
                        "order_id", "id", "orderId"
                );
                String title = DeliveryOrderAlertService.orDefault(
                        DeliveryOrderAlertService.firstValue(data, "title"),
                        "Nouvelle livraison disponible"
                );
                String body = DeliveryOrderAlertService.orDefault(
                        DeliveryOrderAlertService.firstValue(data, "message", "body", "notification_body"),
                        "Une commande est prête à être livrée."
                );
                // The accept link is always the encoded default URL, never the payload's
                // click_action.
                String acceptUrl = UrlCodec.encode("https://courier-app.example/delivery");
                String storeName = DeliveryOrderAlertService.firstValue(data,
                        "restaurant_name", "store_name", "restaurant", "store"
                );
                String orderTotal = DeliveryOrderAlertService.firstValue(data,
                        "order_total_label", "total_label", "order_total", "payable", "total", "amount"
                );
                String paymentMode = DeliveryOrderAlertService.firstValue(data,
                        "payment_method", "payment_mode", "payment"
                );
                String deliveryAddress = DeliveryOrderAlertService.firstValue(data,
                        "delivery_address", "address", "customer_address"
                );
                String itemsLabel = DeliveryOrderAlertService.firstValue(data,
                        "items_summary", "items", "order_items"
                );
                String customerName = DeliveryOrderAlertService.firstValue(data,
                        "customer_name", "customer", "client_name", "user_name", "name"
                );
                String customerPhone = DeliveryOrderAlertService.firstValue(data,
                        "customer_phone", "phone", "client_phone", "user_phone"
                );
                AlertPayloads.showOrderNotification(
                        context,
                        orderId,
                        uniqueOrderId,
                        title,
                        body,
                        storeName,
                        orderTotal,
                        paymentMode,
                        deliveryAddress,
                        itemsLabel,
                        customerName,
                        customerPhone,
                        acceptUrl,
                        "fcm-delivery-order-alert"
                );
            }
            // The order id candidates here (unique_order_id, order_id, id) differ from the
            // separate uniqueOrderId/orderId pair passed to the rich notification above. The alert
            // starts only when buildAlertIntent returns an intent.
            Context fallbackContext = getApplicationContext();
            if (fallbackContext != null) {
                String orderId = DeliveryOrderAlertService.firstValue(data,
                        "unique_order_id", "order_id", "id"
                );
                Intent serviceIntent = DeliveryOrderAlertService.buildAlertIntent(
                        fallbackContext,
                        orderId,
                        DeliveryOrderAlertService.orDefault(
                                DeliveryOrderAlertService.firstValue(data, "title"),
                                "Nouvelle livraison disponible"
                        ),
                        DeliveryOrderAlertService.orDefault(
                                DeliveryOrderAlertService.firstValue(data, "message", "body", "notification_body"),
                                "Une commande est prête à être livrée."
                        ),
                        "firebase_delivery_order_alert"
                );
                if (serviceIntent != null) {
                    serviceIntent.putExtra("store", DeliveryOrderAlertService.firstValue(data,
                            "restaurant_name", "store_name", "restaurant", "store"
                    ));
                    serviceIntent.putExtra("total", DeliveryOrderAlertService.firstValue(data,
                            "order_total_label", "total_label", "order_total", "payable", "total", "amount"
                    ));
                    serviceIntent.putExtra("payment", DeliveryOrderAlertService.firstValue(data,
                            "payment_method", "payment_mode", "payment"
                    ));
                    serviceIntent.putExtra("address", DeliveryOrderAlertService.firstValue(data,
                            "delivery_address", "address", "customer_address"
                    ));
                    serviceIntent.putExtra("items", DeliveryOrderAlertService.firstValue(data,
                            "items_summary", "items", "order_items"
                    ));
                    serviceIntent.putExtra("customer", DeliveryOrderAlertService.firstValue(data,
                            "customer_name", "customer", "client_name", "user_name", "name"
                    ));
                    serviceIntent.putExtra("phone", DeliveryOrderAlertService.firstValue(data,
                            "customer_phone", "phone", "client_phone", "user_phone"
                    ));
                    DeliveryOrderAlertService.startAlert(fallbackContext, serviceIntent, orderId,
                            "firebase_delivery_order_alert");
                }
            }
            // Captured after the alert is requested so the static field refers to whatever
            // playback is current at that moment.
            orderAlertPlayer = PlaybackController.currentPlayback();
            Log.i("FirebaseMessageService", "delivery rich order alert routed to foreground service: orderId="
                    + PreferenceStore.getString("order_id")
                    + ", playing=" + PlaybackController.isPlaying()
                    + ", serviceRequested=true"
                    + ", richNotificationOwner=DeliveryOrderAlertService");
        } else {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instance instead of
            // stacking a new one. The link travels encoded in the "URL" extra.
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("URL", UrlCodec.encode(clickAction));

            Random generator = new Random();
            // A random request code in 0..99999 keeps PendingIntents of different notifications
            // apart. On a collision, FLAG_UPDATE_CURRENT would replace the earlier intent's
            // extras. FLAG_IMMUTABLE states the mutability that recent Android versions require.
            int requestCode = generator.nextInt(1000 * 100);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags);
            // Only null triggers the fallbacks, so an empty title or message is shown as empty
            // text.
            String title = data.get("title") == null ? getString(R.string.app_name) : data.get("title");
            String body = data.get("message") == null ? "New notification" : data.get("message");

            // Channels are created before building so that "delivery_orders" exists. Generic
            // pushes also use that channel with alarm category and maximum priority.
            AlertPayloads.createNotificationChannels(this);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "delivery_orders");
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle(title);
            builder.setContentText(body);
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            bigText.bigText(body);
            builder.setStyle(bigText);

            String image = data.get("image") != null ? data.get("image") : data.get("badge");
            Bitmap bitmap = null;
            if (image != null) {
                String imageLoaderUrl = PreferenceStore.getString("api_domain");
                if (imageLoaderUrl != null && imageLoaderUrl.length() >= 2) {
                    // The stored domain ends with a separator that the image path already carries.
                    imageLoaderUrl = imageLoaderUrl.substring(0, imageLoaderUrl.length() - 1) + image;
                    if (imageLoaderUrl.startsWith("https://")) {
                        try {
                            // The download runs synchronously inside the message callback with
                            // 5-second connect and read timeouts. On IOException it is logged and
                            // the notification is posted without a picture.
                            HttpURLConnection connection =
                                    (HttpURLConnection) new URL(imageLoaderUrl).openConnection();
                            connection.setConnectTimeout(5_000);
                            connection.setReadTimeout(5_000);
                            connection.setDoInput(true);
                            connection.connect();
                            try (InputStream input = connection.getInputStream()) {
                                bitmap = BitmapFactory.decodeStream(input);
                            }
                        } catch (IOException e) {
                            Log.e("FirebaseMessageService", "Unable to load notification image: " + e.getMessage());
                            bitmap = null;
                        }
                    }
                }
            }
            // Only an "image" key expands into a big picture; a "badge" image becomes just the
            // large icon. bigLargeIcon(null) hides the large icon while expanded.
            if (bitmap != null) {
                if (data.get("image") != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bitmap);
                    bigPictureStyle.bigLargeIcon(null);
                    builder.setStyle(bigPictureStyle);
                }
                builder.setLargeIcon(bitmap);
            }

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // A random id in 1..100000 keeps notifications from replacing one another unless
                // ids collide.
                manager.notify(new Random().nextInt(100000) + 1, builder.build());
            }
        }
    }

    /**
     * All fields are trimmed and lowercased, with missing ones as "". Rules are tried in order,
     * and the first two return hasOrderReference directly. Example: type "Delivery_Order_New"
     * matches the first rule, so a push without a reference returns false before the later rules
     * are consulted.
     */
    public static boolean isDeliveryOrderPush(Map<String, String> data) {
        String type = normalize(data.get("type"));
        String title = normalize(data.get("title"));
        String body = normalize(data.get("message"));
        String clickAction = normalize(data.get("click_action"));
        String platform = normalize(data.get("push_platform"));
        String channel = normalize(data.get("push_channel"));
        String app = normalize(data.get("app_package"));
        String role = normalize(firstNonBlank(data.get("app_role"), data.get("role"), data.get("target_role")));

        if (type.contains("delivery")
                && (type.contains("order")
                || type.contains("assign")
                || type.contains("available")
                || type.contains("accepted")
                || type.contains("pickup"))) {
            return hasOrderReference(data);
        }
        if (type.contains("assigned")
                || type.contains("assignment")
                || type.contains("available")
                || type.contains("restaurant_accepted")
                || type.contains("store_order_accepted")
                || type.contains("order_accepted")
                || type.contains("new_order")) {
            return hasOrderReference(data);
        }
        // Delivery markers in platform, channel, package or role count only together with a
        // reference; otherwise evaluation falls through.
        if ((platform.contains("delivery")
                || channel.contains("delivery")
                || app.contains("com.melravan.delivery")
                || role.contains("delivery")
                || role.contains("livreur"))
                && hasOrderReference(data)) {
            return true;
        }
        if (clickAction.contains("delivery") && hasOrderReference(data)) {
            return true;
        }
        // Substring keyword match on title and message. In this rule alone, trigger_app "yes" can
        // stand in for an order reference.
        if (containsAny(title, "commande", "order", "livraison", "delivery")
                && containsAny(body,
                "disponible", "available", "assign", "accept", "accepted",
                "livreur", "delivery", "commande", "order")) {
            return hasOrderReference(data) || "yes".equals(data.get("trigger_app"));
        }
        // Last resort: an explicit app trigger plus a reference.
        return "yes".equals(data.get("trigger_app")) && hasOrderReference(data);
    }

    private static boolean isTerminalDeliveryOrderPush(Map<String, String> data) {
        String type = normalize(data.get("type"));
        // Type names must match exactly after normalization; otherwise the status field decides.
        if ("delivery_order_stop_alert".equals(type)
                || "delivery_stop_alert".equals(type)
                || "order_cancelled".equals(type)
                || "order_completed".equals(type)) {
            return true;
        }
        String status = normalize(firstNonBlank(data.get("status")));
        return "cancelled".equals(status)
                || "completed".equals(status)
                || "delivered".equals(status);
    }

    /**
     * A null value yields false and null needles are skipped.
     */
    private static boolean containsAny(String value, String... needles) {
        if (value == null) {
            return false;
        }
        for (String needle : needles) {
            if (needle != null && value.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    // True when the payload carries any order or delivery reference.
    public static boolean hasOrderReference(Map<String, String> data) {
        // Only blankness is tested, so any non-blank click_action or order_url counts even when no
        // order id is present.
        return !isBlank(data.get("unique_order_id"))
                || !isBlank(data.get("order_id"))
                || !isBlank(data.get("click_action"))
                || !isBlank(data.get("order_url"))
                || !isBlank(data.get("delivery_id"));
    }

    /**
     * Returns the first non-blank value untrimmed, or "" when none exists, so callers can
     * normalize or compare without a null check.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (!isBlank(value)) {
                return value;
            }
        }
        return "";
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static String normalize(String value) {
        // Lowercasing uses the device's default locale.
        return value == null ? "" : value.trim().toLowerCase();
    }

    @Override
    public final void onNewToken(String token) {
        super.onNewToken(token);
        try {
            new PreferenceStore(this);
            if (token == null || token.trim().isEmpty()) {
                PreferenceStore.putBoolean("token_available", false);
                Log.w("FirebaseMessageService", "onNewToken received empty native FCM token");
                return;
            }
            PreferenceStore.putString("fcm_token", token);
            PreferenceStore.putBoolean("token_available", true);
            MainActivity.registerPushToken(getApplicationContext(), "firebase-on-new-token");
            Log.d("FirebaseMessageService", "onNewToken stored native FCM token, length=" + token.length());
        } catch (Throwable e) {
            Log.w("FirebaseMessageService", "onNewToken failed", e);
        }
    }

}
