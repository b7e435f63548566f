/*
 * Handles a tap on one row of the tone dialog. The row index picks matching entries from names and
 * tones, the pick is written into shared one-element arrays, and the tone is previewed on the
 * dialog's player without looping.
 */
package app.webbridge;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.util.Log;

import playback.PlaybackController;

/**
 * A row picked in the tone dialog: remembers the pick (name, tone, position) and plays the tone
 * once as a preview on the dialog's player.
 */
public final class ToneSelectListener implements DialogInterface.OnClickListener {
    public final WebAppBridge bridge;
    /**
     * The one-element arrays act as mutable cells, so any holder of the same arrays sees the
     * latest pick.
     */
    public final String[] selectedName;
    public final String[] names;
    public final int[] selectedTone;
    public final int[] tones;
    public final int[] selectedPosition;
    public final MediaPlayer player;

    public ToneSelectListener(WebAppBridge bridge, String[] selectedName, String[] names, int[] selectedTone,
                              int[] tones, int[] selectedPosition, MediaPlayer player) {
        this.bridge = bridge;
        this.selectedName = selectedName;
        this.names = names;
        this.selectedTone = selectedTone;
        this.tones = tones;
        this.selectedPosition = selectedPosition;
        this.player = player;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        selectedName[0] = names[which];
        selectedTone[0] = tones[which];
        selectedPosition[0] = which;
        try {
            // reset returns the player to the idle state that setDataSource requires, and it also
            // stops a preview still playing from an earlier tap.
            player.reset();
            player.setDataSource(bridge.context, PlaybackController.toneUri(bridge.context, tones[which]));
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A failed preview is only logged. The pick stays recorded, so it can still be saved.
            Log.w("WebAppInterface", "tone preview failed: " + names[which], e);
        }
    }
}
