package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import alert.AlertPayloads;
import app.main.listeners.MainActivityBroadcastRunnable;

import com.melravan.delivery.ui.MainActivity;

/**
 * Kind 2: MainActivity's receiver for the order alert broadcasts. SHOW_ORDER_ALERT shows the
 * stored alert; CLEAR_ORDER_ALERT closes it. Both run on the host's UI thread.
 */
public final class OrderAlertReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object host;

    public OrderAlertReceiver(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int runnableKind = AlertPayloads.ACTION_SHOW.equals(intent.getAction()) ? 0 : 1;
        ((MainActivity) host).runOnUiThread(new MainActivityBroadcastRunnable(this, runnableKind));
    }
}
