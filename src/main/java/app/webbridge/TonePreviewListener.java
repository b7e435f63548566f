package app.webbridge;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import prefs.PreferenceStore;

/**
 * Done in the tone dialog: stops the preview and saves the picked tone, its position for the
 * dialog ("tone_item_position") and its resource for PlaybackController ("tone_resource_id").
 */
public final class TonePreviewListener implements DialogInterface.OnClickListener {
    public final MediaPlayer player;
    public final int[] selectedPosition;
    public final int[] selectedTone;

    public TonePreviewListener(MediaPlayer player, int[] selectedPosition, int[] selectedTone) {
        this.player = player;
        this.selectedPosition = selectedPosition;
        this.selectedTone = selectedTone;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
        // Nothing picked in this dialog leaves the saved tone as it was.
        if (selectedTone[0] != 0) {
            PreferenceStore.putInt("tone_item_position", selectedPosition[0]);
            PreferenceStore.putInt("tone_resource_id", selectedTone[0]);
        }
        dialog.dismiss();
    }
}
