/*
 * Runs one step of the post-login follow-up, chosen by mode. Modes 0 to 3 register the push token
 * through MainActivity.registerPushToken, each with its own source label. Any other mode loads the
 * fixed delivery home URL into the web view. WebAppBridge.handleLogin runs mode 0 on its own
 * thread and posts modes 1, 2 and 3 to the main looper, while refreshHomeAfterLogin posts mode 4
 * on the web view.
 */
package app.webbridge;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.melravan.delivery.ui.MainActivity;

import push.AppLauncher;

public final class LoginTask implements Runnable {
    public final int mode;
    public final WebAppBridge bridge;

    public LoginTask(WebAppBridge bridge, int mode) {
        this.mode = mode;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        switch (mode) {
            // Mode 0 calls awaitPushToken with a 6500 argument and then registers; any Throwable
            // is logged, so the background thread ends quietly.
            case 0: {
                Context appContext = bridge.context;
                try {
                    String token = AppLauncher.awaitPushToken(appContext.getApplicationContext(), "webview-login-post-auth-hardgate", 6500L);
                    Log.d("WebAppInterface", "post-auth push hardgate finished, tokenAvailable=" + !WebAppBridge.isBlank(token) + ", tokenLength=" + (token == null ? 0 : token.length()));
                    MainActivity.registerPushToken(appContext.getApplicationContext(), "webview-login-post-auth-hardgate");
                } catch (Throwable t) {
                    Log.w("WebAppInterface", "post-auth push hardgate failed", t);
                }
                return;
            }
            case 1:
                MainActivity.registerPushToken(bridge.context.getApplicationContext(), "webview-login-bridge-retry-1s");
                return;
            case 2:
                MainActivity.registerPushToken(bridge.context.getApplicationContext(), "webview-login-bridge-retry-3500ms");
                return;
            // Mode 3 asks AppLauncher to refresh the token before registering.
            case 3: {
                Context appContext = bridge.context;
                AppLauncher.refreshToken(appContext.getApplicationContext(), "webview-login-bridge-retry-8s-refresh");
                MainActivity.registerPushToken(appContext.getApplicationContext(), "webview-login-bridge-retry-8s");
                return;
            }
            // If loadUrl throws, a plain reload is tried, and a failure of that reload is
            // swallowed.
            default:
                WebView webView = bridge.webView;
                try {
                    Log.d("WebAppInterface", "refreshHomeAfterLogin executing from url=" + webView.getUrl() + ", target=https://courier-portal.example/delivery");
                    webView.loadUrl("https://courier-portal.example/delivery");
                } catch (Throwable t) {
                    Log.e("WebAppInterface", "refreshHomeAfterLogin loadUrl failed", t);
                    try {
                        webView.reload();
                    } catch (Throwable ignored) {}
                }
        }
    }
}
