package app.main.listeners;

import android.content.DialogInterface;

import com.melravan.delivery.ui.MainActivity;

/**
 * Cancelling only reads MainActivity.instance and changes no state.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity current = MainActivity.instance;
    }
}
