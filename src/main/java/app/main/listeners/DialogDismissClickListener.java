/*
 * Dismisses the activity's shared static order alert dialog when one is set, and swallows anything
 * thrown during the dismissal.
 */
package app.main.listeners;

import android.view.View;

import com.melravan.delivery.ui.MainActivity;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        try {
            AlertDialog appDialog = MainActivity.orderAlertDialog;
            // A null reference means no order alert is held, and the click does nothing.
            if (appDialog != null) {
                appDialog.dismiss();
            }
        } catch (Throwable ignored) {
            // failures while dismissing are ignored
        }
    }
}
