/*
 * Runs one of two actions on the order alert receiver's host activity, chosen by kind. Kind 0
 * shows the order alert if one is pending. Any other kind dismisses the alert and clears the
 * activity's last alert key.
 */
package app.main.listeners;

import com.melravan.delivery.ui.MainActivity;

import receivers.OrderAlertReceiver;

public final class MainActivityBroadcastRunnable implements Runnable {
    public final int kind;
    public final OrderAlertReceiver owner;

    public MainActivityBroadcastRunnable(OrderAlertReceiver owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            // owner.host must be a MainActivity for either cast to succeed.
            case 0: {
                ((MainActivity) owner.host).showOrderAlertIfPending("broadcast");
                return;
            }
            default:
                MainActivity.dismissOrderAlert("broadcast-clear");
                ((MainActivity) owner.host).lastAlertKey = null;
                return;
        }
    }
}
