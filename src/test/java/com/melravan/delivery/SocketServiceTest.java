/*
 * Tests NotificationService, the foreground service that keeps a socket open to the stub server. A
 * login with has_socket true makes the bridge start it, an order the stub sends over the socket
 * becomes a DeliveryOrderAlertService start carrying the order fields, and stopping the service
 * closes the socket. The second test checks that the service connects only when started with the
 * "start_notification_service" action, and that after it is destroyed a trigger_app push brings
 * the socket back. Services are run by building them from the start Intents the shadow application
 * recorded.
 */
package com.melravan.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import app.webbridge.WebAppBridge;
import com.google.firebase.messaging.RemoteMessage;
import com.melravan.delivery.Service.DeliveryOrderAlertService;
import com.melravan.delivery.Service.FirebaseMessageService;
import com.melravan.delivery.Service.NotificationService;
import com.melravan.delivery.ui.MainActivity;
import java.util.Collections;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import prefs.PreferenceStore;
import socket.NotificationController;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest extends StubServerTest {
    /** Runs the next service start the app issued, as Android would. */
    private static ServiceController<NotificationService> runStartedService() {
        // Fails if the next recorded start belongs to any other service.
        Intent intent = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void bridgeStartedServiceRingsSocketOrderAndStopClosesSocket() throws Exception {
        WebAppBridge bridge = PushRegistrationTest.bridge();
        ShadowApplication app = shadowOf(TestSupport.app());
        // The token comes in under "token" with has_socket true, so this login records a start of
        // NotificationService.
        bridge.onDeliveryLoggedInWithToken("{\"token\":\"s1\",\"user_id\":\"7\",\"has_socket\":true}", null);
        NotificationService service = runStartedService().get();
        assertEquals("Running", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        // Listing the service as running in the foreground in the ActivityManager shadow makes
        // startNotificationService record no second start.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, NotificationService.class);
        running.foreground = true;
        shadowOf((ActivityManager) service.getSystemService("activity")).setServices(Collections.singletonList(running));
        bridge.startNotificationService();
        assertNull(app.peekNextStartedService());
        // The stub keeps sockets keyed by user id, here "7".
        TestSupport.idleUntil(() -> stub.sockets.containsKey("7"), 10_000);

        // The stub's send endpoint comes from replacing "/api/" in its API URL. It pushes this
        // order down user 7's socket.
        new OkHttpClient().newCall(new Request.Builder().url(stub.apiUrl().replace("/api/", "/stub/send-order?user_id=7"))
                .post(RequestBody.create("{\"order_id\":\"A-1\",\"store\":\"Shop\"}", MediaType.get("application/json")))
                .build()).execute().close();
        // The alert start comes from socket handling off the test thread, so this polls for it.
        TestSupport.idleUntil(() -> app.peekNextStartedService() != null, 10_000);
        Intent alert = app.getNextStartedService();
        assertEquals(DeliveryOrderAlertService.class.getName(), alert.getComponent().getClassName());
        assertEquals("A-1", alert.getStringExtra("unique_order_id"));
        assertEquals("Shop", alert.getStringExtra("store"));

        bridge.stopNotificationService();
        // Stopping closes user 7's socket and records a stop start. Running that start makes the
        // service stop itself.
        TestSupport.idleUntil(() -> stub.sockets.isEmpty() && stub.closedSockets.contains("7"), 10_000);
        ServiceController<NotificationService> stop = Robolectric.buildService(NotificationService.class, app.getNextStartedService());
        assertTrue(shadowOf(stop.create().startCommand(0, 2).get()).isStoppedBySelf());
    }

    @Test
    public void serviceConnectsOnlyOnExplicitStartAndTriggerAppPushReconnects() {
        PreferenceStore.putBoolean("logged_in", true);
        PreferenceStore.putBoolean("has_socket", true);
        PreferenceStore.putString("UserId", "5");
        // A start with no action sets no foreground notification and makes the service stop itself
        // without connecting.
        NotificationService ignored = Robolectric.buildService(NotificationService.class, new Intent()).create().startCommand(0, 1).get();
        assertNull(shadowOf(ignored).getLastForegroundNotification());
        assertTrue(shadowOf(ignored).isStoppedBySelf());
        ServiceController<NotificationService> started = Robolectric.buildService(NotificationService.class,
                new Intent("start_notification_service")).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> stub.sockets.containsKey("5"), 10_000);
        // Destroying the service closes its socket.
        started.destroy();
        TestSupport.idleUntil(() -> stub.sockets.isEmpty(), 10_000);
        RemoteMessage push = new RemoteMessage.Builder("courier").addData("trigger_app", "yes").build();
        FirebaseMessageService messages = Robolectric.buildService(FirebaseMessageService.class).create().get();
        messages.onMessageReceived(push);
        // The first trigger_app push leaves MainActivity.firebaseApp set. After the second push,
        // the socket for user 5 is open again.
        assertNotNull(MainActivity.firebaseApp);
        messages.onMessageReceived(push);
        TestSupport.idleUntil(() -> stub.sockets.containsKey("5"), 10_000);
    }
}
