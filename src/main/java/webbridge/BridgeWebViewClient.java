package webbridge;

import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melravan.delivery.ui.MainActivity;

import web.UrlCodec;

/**
 * Keeps the app's own trusted pages in the WebView and hands every other link to the system.
 * A finished page replaces the start screen and is recorded as a resume point.
 */
public final class BridgeWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public BridgeWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (UrlCodec.toTrustedUrl(url) != null) {
            return false;
        }
        MainActivity.openExternalNavigation(activity, url);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (activity.progressBar != null) {
            activity.progressBar.setVisibility(View.GONE);
        }
        if (activity.logoView != null) {
            activity.logoView.setVisibility(View.GONE);
        }
        view.setVisibility(View.VISIBLE);
        if (activity.swipeRefresh != null) {
            activity.swipeRefresh.setRefreshing(false);
        }
        MainActivity.recordResumeSurface(url);
    }
}
