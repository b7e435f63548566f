package app.webbridge;

import android.media.MediaPlayer;

/** A tone preview that played to its end: the player is reset for the next pick. */
public final class ReleasePlayerListener implements MediaPlayer.OnCompletionListener {
    public final MediaPlayer player;

    public ReleasePlayerListener(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        player.reset();
    }
}
