/*
 * Dialog dismiss handler chosen by kind. Kind 0 starts a new ConfigFetchThread for the activity on
 * every dismissal. Any other kind clears the static order alert dialog reference and the
 * activity's last alert key.
 */
package app.main.listeners;

import android.content.DialogInterface;

import com.melravan.delivery.ui.MainActivity;

import config.ConfigFetchThread;

public final class MainActivityDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityDismissListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                new ConfigFetchThread(activity).start();
                return;
            }
            default: {
                // The identity check means only the dialog currently held in orderAlertDialog
                // clears it. Dismissing any other dialog leaves the stored reference in place.
                if (MainActivity.orderAlertDialog == dialogInterface) {
                    MainActivity.orderAlertDialog = null;
                    activity.lastAlertKey = null;
                    return;
                }
                return;
            }
        }
    }
}
