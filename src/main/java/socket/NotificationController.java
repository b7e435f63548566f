/*
 * Holds at most one OkHttp WebSocket in the static socket field, and only connect and disconnect
 * write it; both are synchronized on the class, so two callers never open or close sockets at the
 * same time. Each text frame is read as one JSON object, flattened into string pairs and handed to
 * DeliveryOrderAlertService as an alert intent tagged "socket_delivery_order_alert". A failed
 * socket is only logged, so a new connect call is what brings the socket back.
 */
package socket;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melravan.delivery.Service.DeliveryOrderAlertService;
import com.melravan.delivery.ui.MainActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONObject;

/**
 * Keeps the courier's notification socket: one WebSocket for the logged-in user, at the URL of
 * the system property "delivery.socket.url" (else the delivery socket). An order that arrives on it
 * starts the app's order alert (DeliveryOrderAlertService).
 */
public final class NotificationController {
    public static final String DEFAULT_SOCKET_URL = "wss://store.example/socket";
    /**
     * Keys copied from the message onto the alert intent as string extras, each only when the
     * message has it; other keys besides the title, message and order id keys go no further.
     */
    private static final String[] EXTRAS = {"store", "total", "payment", "address", "items", "customer", "phone"};
    /**
     * One client shared by every socket this class opens.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * The socket opened last, or null after disconnect or before any connect.
     */
    private static WebSocket socket;

    private NotificationController() {
    }

    /** Opens the socket for userId, closing the one open before. */
    public static synchronized void connect(Context context, String userId) {
        // A blank user id returns before disconnect, so an open socket stays open and no new one
        // starts.
        if (MainActivity.isBlank(userId)) {
            return;
        }
        // Closing first keeps at most one socket; calling connect again for the same user
        // reconnects it.
        disconnect();
        String url = System.getProperty("delivery.socket.url", DEFAULT_SOCKET_URL)
                .replaceFirst("^ws", "http");
        // addQueryParameter percent-encodes the id, so "a b" is sent as user_id=a%20b.
        HttpUrl socketUrl = HttpUrl.get(url).newBuilder().addQueryParameter("user_id", userId).build();
        // The listener keeps the application context, so an open socket holds no activity.
        socket = CLIENT.newWebSocket(new Request.Builder().url(socketUrl).build(),
                new OrderListener(context.getApplicationContext()));
        Log.d("NotificationController", "socket connecting for user " + userId);
    }

    public static synchronized void disconnect() {
        if (socket != null) {
            // Code 1000 is the WebSocket normal-closure code.
            socket.close(1000, "disconnect");
            socket = null;
            Log.d("NotificationController", "socket closed");
        }
    }

    private static final class OrderListener extends WebSocketListener {
        private final Context context;

        OrderListener(Context context) {
            this.context = context;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                // Values go through optString, so a number or nested object arrives as its string
                // form, for example {"id":42} gives "42".
                JSONObject order = new JSONObject(text);
                Map<String, String> data = new HashMap<>();
                for (Iterator<String> keys = order.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    data.put(key, order.optString(key));
                }
                // The candidate order id keys are passed in the order unique_order_id, order_id,
                // id.
                String orderId = DeliveryOrderAlertService.firstValue(data, "unique_order_id", "order_id", "id");
                Intent intent = DeliveryOrderAlertService.buildAlertIntent(context, orderId,
                        data.get("title"), data.get("message"), "socket_delivery_order_alert");
                for (String extra : EXTRAS) {
                    if (data.containsKey(extra)) {
                        intent.putExtra(extra, data.get(extra));
                    }
                }
                DeliveryOrderAlertService.startAlert(context, intent, orderId, "socket_delivery_order_alert");
            } catch (Exception e) {
                Log.w("NotificationController", "socket message ignored: " + text, e);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, okhttp3.Response response) {
            // Nothing here reopens the socket, and the static field keeps the failed socket until
            // disconnect or connect replaces it.
            Log.w("NotificationController", "socket failed", t);
        }
    }
}
