/*
 * Fields are set once and run branches only on kind: 8 takes the bridge path and every other kind
 * takes the MainActivity path, so the target's type must match the kind or the cast throws. run
 * touches views and dialogs, so it is posted to the UI thread.
 */
package tasks;

import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import app.main.listeners.BackKeyListener;
import app.main.listeners.MainChromeClient;
import app.main.listeners.WebViewLoadRecoveryRunnable;
import app.webbridge.WebAppBridge;

import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import webbridge.BridgeWebViewClient;

/**
 * UI-thread work handed on by a background step. Kind 6 (target MainActivity, value the push
 * token): sets up the WebView and loads the first page. Kind 8 (target WebAppBridge, value the
 * item id): asks camera or gallery for the item's new image.
 */
public final class BridgeUiTask implements Runnable {
    /** The name under which the page reaches WebAppBridge. */
    public static final String JS_INTERFACE_NAME = "Android";

    public final Object target;
    public final int kind;
    public final String value;

    public BridgeUiTask(Object target, int kind, String value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        if (kind == 8) {
            WebAppBridge bridge = (WebAppBridge) target;
            // The dialog is kept in the static WebAppBridge.activeDialog, which replaces any
            // earlier one; which is the list index, 0 for camera and 1 for gallery, passed on with
            // the item id.
            WebAppBridge.activeDialog = new AlertDialog.Builder(bridge.context)
                    .setTitle("Image de l'article")
                    .setItems(new String[]{"Appareil photo", "Galerie"},
                            (dialog, which) -> bridge.openImagePicker(which, value))
                    .create();
            WebAppBridge.activeDialog.show();
            return;
        }
        MainActivity activity = (MainActivity) target;
        // The background step can finish after the user has left, so a finishing or destroyed
        // activity gets no WebView setup.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        Log.d("MainActivity", "WebView start, push token available=" + !MainActivity.isBlank(value));
        WebView webView = activity.findViewById(R.id.webview);
        // Stored on the activity so that other code reaches this same WebView.
        activity.webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // The bridge is added before the first loadUrl, so the first page already finds it under
        // JS_INTERFACE_NAME.
        webView.addJavascriptInterface(new WebAppBridge(activity, webView, activity), JS_INTERFACE_NAME);
        webView.setWebViewClient(new BridgeWebViewClient(activity));
        webView.setWebChromeClient(new MainChromeClient(activity));
        webView.setOnKeyListener(new BackKeyListener(activity));
        // A pending URL set before setup wins and is used only once; without one the URL comes
        // from the launching intent.
        String url = activity.pendingUrl != null ? activity.pendingUrl : MainActivity.resolveInitialUrl(activity.getIntent(), true);
        activity.pendingUrl = null;
        webView.loadUrl(url);
        // Two load recovery checks are queued, at 3000 ms and 8000 ms, and each is told its own
        // delay.
        for (long delayMs : new long[]{3000L, 8000L}) {
            activity.handler.postDelayed(new WebViewLoadRecoveryRunnable(activity, delayMs), delayMs);
        }
    }
}
