package app.main.listeners;

import android.util.Log;

import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import com.melravan.delivery.R;
import com.melravan.delivery.ui.MainActivity;

import bridge.BridgeUiTask;

import push.AppLauncher;

/**
 * Kind 0 runs the push hardgate and hands the resulting token to the UI thread. Any other kind
 * replaces the fragment container content with MainFragment.
 */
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
                MainActivity current = MainActivity.instance;
                activity.getClass();
                String token = "";
                // A null result or any thrown error leaves the token as "", so the bridge task is
                // posted in every case.
                try {
                    String result = AppLauncher.runPushHardgate(activity.getApplicationContext(), "main-activity-hardgate-before-webview-load", 9000L);
                    if (result != null) {
                        token = result;
                    }
                } catch (Throwable e) {
                    Log.w("MainActivity", "Push hardgate failed before WebView load", e);
                    token = "";
                }
                activity.runOnUiThread(new BridgeUiTask(activity, 6, token));
                return;
            }
            default: {
                MainActivity current = MainActivity.instance;
                activity.getClass();
                // Views already in the container are removed before the fragment is added.
                MainActivity.fragmentContainer.removeAllViews();
                FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
                supportFragmentManager.getClass();

                BackStackRecord transaction = new BackStackRecord(supportFragmentManager);
                FragmentFactory factory = transaction.mFragmentFactory;
                // A transaction needs both its factory and a class loader to create the fragment
                // by class name; either missing throws before anything is added.
                if (factory == null) {
                     throw new IllegalStateException("Creating a Fragment requires that this FragmentTransaction was built with FragmentManager.beginTransaction()");
                }
                if (transaction.mClassLoader == null) {
                     throw new IllegalStateException("The FragmentManager must be attached to itshost to create a Fragment");
                }
                transaction.doAddOp(R.id.fragment_container, factory.a(MainFragment.class.getName()), null, 1);
                // commitInternal(false) does not allow state loss, so committing after the
                // activity's state is saved throws.
                transaction.commitInternal(false);

                // 0 shows the container. 4 makes the WebView invisible while it keeps its layout
                // space.
                MainActivity.fragmentContainer.setVisibility(0);
                activity.webView.setVisibility(4);
                return;
            }
        }
    }
}
