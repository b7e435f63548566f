/*
 * Tests push token registration against the stub server. FirebaseMessageService.onNewToken and
 * MainActivity.registerPushToken send the token for the logged-in user, and PreferenceStore keeps
 * push_registered_context as user id, app version name and part of the token joined by "|". A new
 * request goes out only when that context changes. Without an auth token, a guest device is
 * registered instead. The bridge test covers the login JSON forms the page may send, logout, the
 * push context JSON and refreshHomeAfterLogin.
 */
package com.melravan.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import app.webbridge.WebAppBridge;
import com.melravan.delivery.Service.FirebaseMessageService;
import com.melravan.delivery.ui.MainActivity;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest extends StubServerTest {
    /**
     * Each call starts a new MainActivity and returns the object its WebView exposes to JavaScript
     * as "Android".
     */
    static WebAppBridge bridge() {
        WebView webView = TestSupport.startMainActivity().get().webView;
        return (WebAppBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    static void newToken(String token) {
        Robolectric.buildService(FirebaseMessageService.class).create().get().onNewToken(token);
    }

    private void register(String key) {
        MainActivity.registerPushToken(TestSupport.app(), "test");
        // Polls until the stored context equals key, which shows the registration request has
        // finished.
        TestSupport.idleUntil(() -> key.equals(PreferenceStore.getString("push_registered_context")), 10_000);
    }

    @Test
    public void loginThenNewTokenRegistersOnceUntilUserVersionOrTokenChanges() throws Exception {
        // After login, the push binding runs on a thread named "courier-post-auth-push-bind".
        // Joining it before counting requests makes the zero count reliable; no request is sent
        // because no FCM token exists yet.
        bridge().onDeliveryLoggedInWithToken("tok-1", "42");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("courier-post-auth-push-bind")) t.join(10_000);
        }
        assertEquals(0, stub.requestCount());
        newToken("fcm-token-000001");
        // For user 42, version 1.0 and token "fcm-token-000001", the context becomes
        // "42|1.0|token-000001".
        TestSupport.idleUntil(() -> "42|1.0|token-000001".equals(PreferenceStore.getString("push_registered_context")), 10_000);
        assertEquals("fcm-token-000001", stub.devicesByToken.get("tok-1").get("fcm_token"));
        int requests = stub.requestCount();
        // The context has not changed, so this call sends nothing. Changing UserId then causes
        // exactly one request.
        MainActivity.registerPushToken(TestSupport.app(), "same");
        PreferenceStore.putString("UserId", "43");
        register("43|1.0|token-000001");
        assertEquals(requests + 1, stub.requestCount());
        // Raising versionName through the package manager shadow changes the version part, which
        // forces a new registration.
        shadowOf(TestSupport.app().getPackageManager()).getInternalMutablePackageInfo("com.melravan.delivery").versionName = "2.0";
        register("43|2.0|token-000001");
        assertEquals("2.0", stub.devicesByToken.get("tok-1").get("app_version"));
        // A new token re-registers the device stored under auth token "tok-1".
        newToken("fcm-token-000002");
        TestSupport.idleUntil(() -> "fcm-token-000002".equals(stub.devicesByToken.get("tok-1").get("fcm_token")), 10_000);
    }

    @Test
    public void withoutAuthTokenRegistersGuestAndEmptyTokenNothing() {
        // A blank token is ignored, and token_available stays false.
        newToken(" ");
        assertFalse(PreferenceStore.getBoolean("token_available"));
        newToken("guest-token-1");
        // With no auth token, the token is registered as a guest device. That is the only request,
        // and no authorized device is stored.
        TestSupport.idleUntil(() -> PreferenceStore.getString("push_guest_registered_context") != null, 10_000);
        assertEquals("android-store-webview", stub.guestDevices.get("guest-token-1").get("platform"));
        assertEquals(1, stub.requestCount());
        assertTrue(stub.devicesByToken.isEmpty());
    }

    @Test
    public void bridgeReadsTokenForms_logsOut_andAnswersThePage() throws Exception {
        WebAppBridge bridge = bridge();
        // Before any token arrives, both the refresh and the context report an empty token.
        assertEquals("", bridge.refreshNativePushToken());
        assertEquals("", new JSONObject(bridge.getNativePushContext()).getString("fcm_token"));
        newToken("fcm-token-000003");
        assertEquals("fcm-token-000003", bridge.refreshNativePushToken());
        // Each of these four key names is accepted as the auth token.
        for (String key : new String[]{"auth_token", "token", "access_token", "bearer_token"}) {
            bridge.onStoreOwnerLoggedIn("{\"" + key + "\":\"v-" + key + "\",\"id\":\"8\",\"has_socket\":false}");
            assertEquals("v-" + key, PreferenceStore.getString("auth_token"));
        }
        assertEquals("8", PreferenceStore.getString("UserId"));
        // When both are present, auth_token wins over token and user_id wins over id. The second
        // argument "9" does not replace the user id here.
        bridge.onDeliveryLoggedInWithToken("{\"auth_token\":\"a\",\"token\":\"b\",\"user_id\":\"7\",\"id\":\"8\"}", "9");
        assertEquals("a", PreferenceStore.getString("auth_token"));
        assertEquals("7", PreferenceStore.getString("UserId"));
        // A web session login changes only UserId and keeps the auth token.
        bridge.onWebSessionAuthenticated("10");
        assertEquals("10", PreferenceStore.getString("UserId"));
        assertEquals("a", PreferenceStore.getString("auth_token"));
        // Logout clears the login flag, the auth token and the user id, but the push token
        // survives, as the context below shows.
        bridge.logoutDelivery();
        assertFalse(PreferenceStore.getBoolean("logged_in"));
        assertNull(PreferenceStore.getString("auth_token"));
        assertNull(PreferenceStore.getString("UserId"));

        JSONObject context = new JSONObject(bridge.getNativePushContext());
        assertEquals("fcm-token-000003", context.getString("push_token"));
        assertEquals("delivery", context.getString("app_role"));
        String deviceId = PreferenceStore.getDeviceId(TestSupport.app());
        assertEquals(deviceId, context.getString("device_id"));
        assertEquals(PreferenceStore.getInstallationId(TestSupport.app()), context.getString("installation_id"));
        // Building a new PreferenceStore does not change the device id.
        new PreferenceStore(TestSupport.app());
        assertEquals(deviceId, PreferenceStore.getDeviceId(TestSupport.app()));

        bridge.refreshHomeAfterLogin("10");
        // The home load happens after a delay, so one second of main-looper time is run first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("https://courier-portal.example/delivery", shadowOf(bridge.webView).getLastLoadedUrl());
        bridge.webView.loadUrl("about:blank");
        bridge.refreshHomeAfterLogin("10");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the page moved to about:blank, the same call leaves it there.
        assertEquals("about:blank", shadowOf(bridge.webView).getLastLoadedUrl());
    }
}
