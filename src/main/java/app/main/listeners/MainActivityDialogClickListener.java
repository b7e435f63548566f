/*
 * Dialog button handler whose target type depends on kind. With kind 0 the target is the activity:
 * the click asks the alert service to stop, stops playback, stores false under sms_token and
 * dismisses the dialog. With any other kind the target is a MediaPlayer.
 */
package app.main.listeners;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.melravan.delivery.Service.DeliveryOrderAlertService;
import com.melravan.delivery.ui.MainActivity;

import prefs.PreferenceStore;

import playback.PlaybackController;

public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public MainActivityDialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object target = this.target;
        switch (kind) {
            case 0: {
                DeliveryOrderAlertService.requestStop(((MainActivity) target).getApplicationContext(), "notification_dialog_positive_button");
                PlaybackController.stopPlayback();
                PreferenceStore.putBoolean("sms_token", Boolean.FALSE);
                dialogInterface.dismiss();
                return;
            }
            default: {
                // The player is stopped and reset only when it is playing; otherwise nothing
                // happens, and this branch never dismisses the dialog.
                MediaPlayer mediaPlayer = (MediaPlayer) target;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    // reset returns the player to its idle state, so it needs a data source and a
                    // prepare call before it can play again.
                    mediaPlayer.reset();
                    return;
                }
                return;
            }
        }
    }
}
