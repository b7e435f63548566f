/*
 * Drives MainActivity under Robolectric and checks the WebView start and the WebView's navigation,
 * back, refresh, popup and geolocation handling. Each test begins from clean statics, starts the
 * activity (mostly through TestSupport.startMainActivity, which waits until webView is set), then
 * calls the WebView's client, chrome client and key or refresh listeners directly. Results are
 * read back through Robolectric shadows: the last loaded URL, the next started activity, reload
 * and goBack counts, and the last permission request. Notification taps go through tap, which
 * encodes the URL as notifications do and returns what the WebView then loaded.
 */
package com.melravan.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melravan.delivery.ui.MainActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import app.webbridge.WebAppBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import prefs.PreferenceStore;
import web.UrlCodec;
import webbridge.BridgeWebViewClient;

/** The WebView start and navigation jobs, run from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    /**
     * Expected whenever a tapped URL is refused, or when the registration page is tapped while an
     * auth_token is stored.
     */
    private static final String HOME = "https://store.example/delivery";

    @Before
    public void setUp() {
        // MainActivity, WebAppBridge and the controllers keep static state across tests in one
        // JVM, so a dialog or instance from an earlier test would otherwise leak in.
        TestSupport.resetProcess();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    /** A notification tap, its URL extra as notifications write it. */
    private static String tap(ActivityController<MainActivity> controller, String url) {
        // A null url stands for a tap with no URL: the extra is written as an empty string, not
        // encoded.
        controller.newIntent(new Intent().putExtra("URL", url == null ? "" : UrlCodec.encode(url)));
        // Read right after newIntent, so the assertion sees whatever loadUrl that intent caused,
        // or the earlier URL if it caused none.
        return loaded(controller.get());
    }

    @Test
    public void startLoadsNotificationUrlFinishedPageReplacesStartScreenInsetsPad() {
        // Built step by step without visible(), so the WebView start posted to the main looper has
        // not run yet and the intent below arrives before it.
        var controller = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        MainActivity activity = controller.get();
        // Runs a successful page load's client callbacks on the layout's WebView, which the
        // asserts below expect to hide the start screen.
        shadowOf((WebView) activity.findViewById(R.id.webview)).performSuccessfulPageLoadClientCallbacks();
        // Tapped before the WebView start (main looper not run yet): the start loads its URL.
        String url = "https://courier.example/delivery/orders/7";
        controller.newIntent(new Intent().putExtra("URL", UrlCodec.encode(url)));
        controller.visible();
        TestSupport.idleUntil(() -> activity.webView != null, 20_000);
        // The start loads the URL from the intent delivered before it ran, not HOME.
        assertEquals(url, loaded(activity));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled() && activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Android") instanceof WebAppBridge);
        // Progress bar and logo gone, WebView shown: the finished page replaced the start screen.
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE),
                List.of(activity.progressBar.getVisibility(), activity.logoView.getVisibility(), activity.webView.getVisibility()));
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertTrue(PreferenceStore.getBoolean("delivery_resume_confirmed"));
        // Window insets pad R.id.main by the system bars.
        View main = activity.findViewById(R.id.main);
        ViewCompat.dispatchApplyWindowInsets(main, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 24, 3, 48)).build());
        // Each side of the system-bar insets becomes the same padding side: insets 1, 24, 3, 48
        // give "1 24 3 48".
        assertEquals("1 24 3 48", main.getPaddingLeft() + " " + main.getPaddingTop() + " " + main.getPaddingRight() + " " + main.getPaddingBottom());
    }

    @Test
    public void trustedLinksStayInWebViewOthersOpenOutside() {
        MainActivity activity = TestSupport.startMainActivity().get();
        for (String url : new String[]{"https://shop.example/delivery/x", "https://maps.example/route", "http://store.example/delivery", "tel:+33100"}) {
            // Every method of this proxy returns the Uri, so only getUrl gives a usable value.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
            boolean external = shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, request);
            // Popping the started intent keeps each iteration's check to its own URL; null means
            // nothing was opened outside.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(external ? url : null, view == null ? null : view.getDataString());
            assertEquals(url.startsWith("https://shop."), !external);
        }
    }

    @Test
    public void newIntentClosesAlertLoadsTrustedUrlFallsBackHomeIgnoresNoUrl() {
        var controller = TestSupport.startMainActivity();
        // The tap stops the order alert: dismissOrderAlert closes its dialog on the live activity.
        MainActivity.orderAlertDialog = new AlertDialog.Builder(controller.get()).create();
        MainActivity.orderAlertDialog.show();
        String portal = "https://courier-portal.example/delivery?order=9";
        assertEquals(portal, tap(controller, portal));
        // The dialog is only expected closed once the main looper has run what the tap queued.
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.orderAlertDialog.isShowing());
        // A URL on another host is replaced by HOME.
        assertEquals(HOME, tap(controller, "https://evil.example/delivery"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/delivery/5")));
        // The ACTION_VIEW intent loaded its data URL, and the following tap with an empty URL
        // leaves that page in place.
        assertEquals("https://shop.example/delivery/5", tap(controller, null));
        String registration = "https://store.example/auth/delivery-registration";
        assertEquals(registration, tap(controller, registration));
        PreferenceStore.putString("auth_token", "session-1");
        // With an auth_token stored, the registration page is refused in favour of HOME.
        assertEquals(HOME, tap(controller, registration));
    }

    @Test
    public void backWalksHistoryThenFinishesAndNativeScreenReturnsToWebView() {
        MainActivity activity = TestSupport.startMainActivity().get();
        WebView webView = activity.webView;
        webView.setVisibility(View.VISIBLE);
        MainActivity.fragmentContainer.setVisibility(View.VISIBLE);
        // With the native fragment container showing, back hides it and reloads the WebView once
        // instead of navigating.
        activity.onBackPressed();
        assertEquals(View.GONE, MainActivity.fragmentContainer.getVisibility());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // The WebView's key listener, as View hands it keys (the WebView shadow does not).
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Key-up is not consumed; only the key-down below acts.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        // Two goBack calls: one from onBackPressed with history, one from the key-down.
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // With no history left the key-down is still consumed, but it finishes the activity.
        assertTrue(keys.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsPage() {
        MainActivity activity = TestSupport.startMainActivity().get();
        // The layout's refresh listener, as a finished pull calls it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.swipeRefresh, "mListener");
        // Set before the pull so the assert shows that the listener clears it after reloading.
        activity.swipeRefresh.setRefreshing(true);
        listener.onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertFalse(activity.swipeRefresh.isRefreshing());
    }

    @Test
    public void popupsAndGeolocationPrompts() {
        MainActivity activity = TestSupport.startMainActivity().get();
        WebView webView = activity.webView;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        Message message = Message.obtain(activity.handler);
        message.obj = webView.new WebViewTransport();
        // A popup request with a WebViewTransport is accepted and given a new WebView that uses
        // BridgeWebViewClient.
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        assertTrue(shadowOf(((WebView.WebViewTransport) message.obj).getWebView()).getWebViewClient() instanceof BridgeWebViewClient);
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://maps.example/x"));
        // With an anchor under the touch and no transport, the popup is refused and the anchor URL
        // opens outside instead.
        assertFalse(chrome.onCreateWindow(webView, false, true, Message.obtain()));
        assertEquals("https://maps.example/x", shadowOf(activity).getNextStartedActivity().getDataString());

        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback note = (origin, allow, retain) -> answers.add(origin + allow);
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example/", note);
        chrome.onGeolocationPermissionsShowPrompt("https://store.example/", note);
        var request = shadowOf(activity).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // The results below are passed back with this same request code.
        assertEquals(5031, request.requestCode);
        // -1 is denied and 0 granted; one grant among the asked permissions is enough to allow
        // store.example.
        activity.onRequestPermissionsResult(5031, asked, new int[]{-1, 0});
        chrome.onGeolocationPermissionsShowPrompt("https://courier.example/", note);
        activity.onRequestPermissionsResult(5031, asked, new int[]{-1, -1});
        // Once asked[1] is granted to the app, shop.example is answered true with no result passed
        // back by the test.
        shadowOf(TestSupport.app()).grantPermissions(asked[1]);
        chrome.onGeolocationPermissionsShowPrompt("https://shop.example/", note);
        // evil.example is answered false; the other origins follow the permission results, in
        // prompt order.
        assertEquals(List.of("https://evil.example/false", "https://store.example/true",
                "https://courier.example/false", "https://shop.example/true"), answers);
    }
}
