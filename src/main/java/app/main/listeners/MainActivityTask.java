/*
 * Runnable with two jobs chosen by kind. Kind 0 asks AppLauncher.awaitPushToken for a push token
 * and posts a kind-6 BridgeUiTask with it to the UI thread. Any other kind swaps the fragment
 * container's contents for a new MainFragment, shows the container and hides the web view.
 */
package app.main.listeners;

import android.util.Log;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import tasks.BridgeUiTask;

import push.AppLauncher;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                String token = "";
                try {
                    String result = AppLauncher.awaitPushToken(activity.getApplicationContext(), "main-activity-hardgate-before-webview-load", 9000L);
                    // A null result or any exception leaves token as an empty string.
                    if (result != null) {
                        token = result;
                    }
                } catch (Throwable e) {
                    Log.w("MainActivity", "Push hardgate failed before WebView load", e);
                    token = "";
                }
                // The token goes to the UI thread in every case, empty on failure, so the UI step
                // runs whether or not a token was obtained.
                activity.runOnUiThread(new BridgeUiTask(activity, 6, token));
                return;
            }
            default: {
                // This branch removes views and changes visibility, so it must run on the UI
                // thread.
                MainActivity.fragmentContainer.removeAllViews();
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();

                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                // Adding by class with a null Bundle lets the FragmentManager create the
                // MainFragment with no arguments.
                transaction.add(R.id.fragment_container, MainFragment.class, null);
                // commit() does not allow state loss, so committing after the activity's state is
                // saved throws.
                transaction.commit();

                // The WebView is made invisible while it keeps its layout space.
                MainActivity.fragmentContainer.setVisibility(View.VISIBLE);
                // activity.webView must be non-null here.
                activity.webView.setVisibility(View.INVISIBLE);
                return;
            }
        }
    }
}
