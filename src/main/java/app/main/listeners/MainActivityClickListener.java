/*
 * Click handler with two actions chosen by kind. Kind 0 opens the delivery page and then stops the
 * order alert audio. Any other kind only stops the audio.
 */
package app.main.listeners;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.melravan.delivery.ui.MainActivity;

import web.UrlCodec;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                String url = UrlCodec.prepareUrl("https://courier.example/delivery");
                try {
                    WebView webView = activity.webView;
                    if (webView != null) {
                        webView.loadUrl(url);
                    } else {
                        activity.pendingUrl = url;
                    }
                    // The audio is stopped only after the URL is loaded or stored. If an exception
                    // comes earlier, it is logged and this call is skipped.
                    activity.stopOrderAlertAudio("delivery-rich-alert-view-order");
                    return;
                } catch (Throwable e) {
                    Log.w("MainActivity", "Unable to open delivery order from rich alert", e);
                    return;
                }
            }
            default: {
                activity.stopOrderAlertAudio("delivery-rich-alert-stop-button");
                return;
            }
        }
    }
}
