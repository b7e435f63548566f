package playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.melravan.delivery.R;

import prefs.PreferenceStore;

/**
 * Rings the order alert: the raw tone saved in the tone settings ("tone_name"), alert_1 when
 * none is saved, looping until stopped. One player at a time for the whole app.
 */
public final class PlaybackController {
    private static Context appContext;
    private static MediaPlayer player;
    private static String playingKey;

    private PlaybackController() {
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        new PreferenceStore(appContext);
    }

    /** Starts ringing for the order key; a ring already going on is left as it is. */
    public static synchronized void startPlayback(Context context, String key, String source) {
        init(context);
        if (isPlaying()) {
            Log.d("PlaybackController", "already ringing for " + playingKey + ", source=" + source);
            return;
        }
        stopPlayback();
        String toneName = PreferenceStore.getString("tone_name");
        int tone = toneName == null ? 0
                : appContext.getResources().getIdentifier(toneName, "raw", appContext.getPackageName());
        try {
            player = start(tone == 0 ? R.raw.alert_1 : tone);
        } catch (Exception e) {
            Log.w("PlaybackController", "saved tone unavailable, ringing alert_1", e);
            stopPlayback();
            try {
                player = start(R.raw.alert_1);
            } catch (Exception again) {
                Log.e("PlaybackController", "unable to ring order alert, source=" + source, again);
                stopPlayback();
                return;
            }
        }
        playingKey = key;
        Log.i("PlaybackController", "ringing order alert " + key + ", source=" + source);
    }

    private static MediaPlayer start(int toneResource) throws Exception {
        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        mediaPlayer.setDataSource(appContext, toneUri(appContext, toneResource));
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        mediaPlayer.start();
        return mediaPlayer;
    }

    /** The android.resource Uri of a raw tone, the data source the tone players use. */
    public static Uri toneUri(Context context, int toneResource) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + toneResource);
    }

    public static synchronized void stopPlayback() {
        MediaPlayer current = player;
        player = null;
        playingKey = null;
        if (current == null) {
            return;
        }
        try {
            if (current.isPlaying()) {
                current.stop();
            }
        } catch (IllegalStateException ignored) {
            // a player that never prepared has nothing to stop
        }
        current.release();
    }

    public static synchronized boolean isPlaying() {
        try {
            return player != null && player.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static synchronized MediaPlayer currentPlayback() {
        return player;
    }
}
