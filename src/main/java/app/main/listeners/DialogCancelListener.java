/*
 * Gives a dialog a cancel callback whose onCancel body is empty.
 */
package app.main.listeners;

import android.content.DialogInterface;

/**
 * Cancelling changes no state.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
    }
}
