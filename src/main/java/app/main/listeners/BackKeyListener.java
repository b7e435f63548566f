/*
 * Handles the back key for the activity's web view. On key down it steps back in the web view
 * history when it can, and otherwise finishes the activity, consuming the event. Key-up events and
 * all other keys return false so other handlers can see them.
 */
package app.main.listeners;

import android.view.KeyEvent;
import android.view.View;

import com.melravan.delivery.ui.MainActivity;

public final class BackKeyListener implements View.OnKeyListener {
    public final MainActivity activity;

    public BackKeyListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        MainActivity mainActivity = this.activity;
        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // activity.webView must be non-null whenever a back key press arrives.
        if (mainActivity.webView.canGoBack()) {
            mainActivity.webView.goBack();
        } else {
            mainActivity.finish();
        }
        return true;
    }
}
