package app.webbridge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;

import prefs.PreferenceStore;

/**
 * Done in the tone dialog: stops the preview and saves the picked tone, its position for the
 * dialog ("tone_item_position") and the raw tone's name for PlaybackController ("tone_name"; a
 * resource id can change from one build of the app to the next, the name does not).
 */
public final class ToneSaveListener implements DialogInterface.OnClickListener {
    public final MediaPlayer player;
    public final int[] selectedPosition;
    public final int[] selectedTone;

    public ToneSaveListener(MediaPlayer player, int[] selectedPosition, int[] selectedTone) {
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
            PreferenceStore.putString("tone_name",
                    ((Dialog) dialog).getContext().getResources().getResourceEntryName(selectedTone[0]));
        }
        dialog.dismiss();
    }
}
