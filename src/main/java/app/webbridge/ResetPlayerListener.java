package app.webbridge;

import android.media.MediaPlayer;

/** A tone preview that played to its end: the player is reset for the next pick. */
public final class ResetPlayerListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer player;

    public ResetPlayerListener(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        player.reset();
    }
}
