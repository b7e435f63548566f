/*
 * Reads the static MainActivity.orderAlertDialog when it runs, not when it is built, so it closes
 * whichever dialog is current at that moment.
 */
package tasks;

import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.melravan.delivery.ui.MainActivity;

/** Kind 15: closes the in-app order alert dialog; source names who asked. */
public final class UiTask implements Runnable {
    public final int kind;
    public final String source;

    public UiTask(int kind, String source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public void run() {
        AlertDialog dialog = MainActivity.orderAlertDialog;
        // With no dialog or a hidden one there is nothing to dismiss, and only the log line is
        // written.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Log.d("MainActivity", "order alert dialog closed, source=" + source);
    }
}
