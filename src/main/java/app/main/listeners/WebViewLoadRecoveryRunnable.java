/*
 * Refreshes the push token and then registers it. Both calls are tagged with a source string that
 * includes the delay this runnable was built with. Any exception is logged, not rethrown.
 */
package app.main.listeners;

import android.content.Context;
import android.util.Log;

import com.melravan.delivery.ui.MainActivity;

import push.AppLauncher;

public final class WebViewLoadRecoveryRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * delayMs appears only in the source tags and the log message; nothing here waits on it.
     */
    public final long delayMs;

    public WebViewLoadRecoveryRunnable(MainActivity activity, long delayMs) {
        this.activity = activity;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        Context context = this.activity;
        try {
            // The refresh runs first, so an exception from it skips registration.
            AppLauncher.refreshToken(context.getApplicationContext(), "main-activity-after-webview-load-recovery-" + delayMs + "ms");
            MainActivity.registerPushToken(context.getApplicationContext(), "main-activity-after-webview-load-recovery-" + delayMs + "ms");
        } catch (Throwable e) {
            Log.w("MainActivity", "Scheduled push recovery failed, source=main-activity-after-webview-load, delay=" + delayMs, e);
        }
    }
}
