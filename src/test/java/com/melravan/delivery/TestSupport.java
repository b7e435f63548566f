package com.melravan.delivery;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.melravan.delivery.ui.MainActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.webbridge.WebAppBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import playback.PlaybackController;
import prefs.PreferenceStore;
import socket.NotificationController;
import stubserver.DeliveryStubServer;

/** The host's part for the tests: the stub server, a clean process, a started MainActivity. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the stub server on 127.0.0.1, points the app at it and resets the app's process state. */
    public static DeliveryStubServer startStub() throws IOException {
        DeliveryStubServer stub = new DeliveryStubServer();
        System.setProperty("delivery.api.base_url", stub.apiUrl());
        System.setProperty("delivery.socket.url", stub.socketUrl());
        resetProcess();
        return stub;
    }

    /** What a new process would start with: no statics left from an earlier test. */
    public static void resetProcess() {
        FirebaseApp.clearInstancesForTest();
        MainActivity.firebaseApp = null;
        MainActivity.instance = null;
        MainActivity.apiService = null;
        MainActivity.orderAlertDialog = null;
        MainActivity.resumeDialog = null;
        WebAppBridge.refreshTriggered = false;
        WebAppBridge.activeDialog = null;
        PlaybackController.stopPlayback();
        NotificationController.disconnect();
        new PreferenceStore(app());
        // Robolectric's MediaPlayer plays any tone for 400 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates, starts and resumes MainActivity, then waits for its WebView start (BridgeUiTask 6). */
    public static ActivityController<MainActivity> startMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> controller.get().webView != null, 20_000);
        return controller;
    }

    /** Runs the main looper until condition holds, failing after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
