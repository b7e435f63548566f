/*
 * Chrome client that decides how new-window requests and geolocation prompts from the web view are
 * handled. A window request whose hit-test URL is blank gets a fresh JavaScript-enabled WebView
 * with a BridgeWebViewClient and this same client. A request with a URL is sent to external
 * navigation and refused. Geolocation is refused for origins UrlCodec does not allow. It is
 * granted at once when either location permission is held, and otherwise stored on the activity
 * while the permissions are requested.
 */
package app.main.listeners;

import android.content.pm.PackageManager;
import android.os.Message;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.melravan.delivery.ui.MainActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import web.UrlCodec;

import webbridge.BridgeWebViewClient;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        WebView.HitTestResult hitTestResult;
        String url;
        try {
            if (webView == null) {
                hitTestResult = null;
            } else {
                // The URL comes from the hit test of the current web view, not from the message; a
                // null webView or hit test gives a null URL.
                hitTestResult = webView.getHitTestResult();
            }
            if (hitTestResult != null) {
                url = hitTestResult.getExtra();
            } else {
                url = null;
            }
            Log.d("MainActivity", "onCreateWindow requested, url=" + url + ", userGesture=" + isUserGesture);
            if (MainActivity.isBlank(url)) {
                WebView popupView = new WebView(this.activity);
                popupView.getSettings().setJavaScriptEnabled(true);
                popupView.setWebViewClient(new BridgeWebViewClient(this.activity));
                popupView.setWebChromeClient(this);
                ((WebView.WebViewTransport) message.obj).setWebView(popupView);
                message.sendToTarget();
                return true;
            }
            // Returning false after opening the URL externally tells WebView no window was made.
            MainActivity.openExternalNavigation(this.activity, url);
            return false;
        } catch (Throwable e) {
            Log.w("MainActivity", "onCreateWindow failed", e);
            return false;
        }
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (!UrlCodec.isAllowedOrigin(origin)) {
            // The final false in invoke means the decision is not retained for the origin.
            callback.invoke(origin, false, false);
            return;
        }
        MainActivity activity = this.activity;
        // Either fine or coarse location is enough for a grant.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        // Keep the request so it can be answered once the user has decided.
        activity.geolocationOrigin = origin;
        activity.geolocationCallback = callback;
        // 5031 is the request code that comes back with the permission result. The callback is not
        // invoked on this path; it stays in geolocationCallback together with its origin.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 5031);
    }
}
