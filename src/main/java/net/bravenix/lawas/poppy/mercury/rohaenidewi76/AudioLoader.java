/*
 * Each load makes its own player, and a successful preparation reaches the callback through the
 * prepared listener. An error thrown at setup or reported later releases the player and ends in
 * fail. A successful result hands the player itself on to the callback.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Prepares a MediaPlayer for a track. The player prepares off the main thread (prepareAsync) and
 * the callback hears of it on the main thread: a failure first sends a message with its code, then
 * every load ends with onResult.
 */
public class AudioLoader {

    public interface LoadCallback {
        void onMessage(String message, int code);

        void onResult(AudioResult result);
    }

    /** The player could not be prepared for the track's path. */
    public static final int ERROR_PREPARE = -1;
    /** The track has no path to play. */
    public static final int ERROR_NO_PATH = -3;

    private final Context context;

    public AudioLoader(Context context) {
        this.context = context;
    }

    /** Starts loading the track; call on the main thread. */
    public void load(AudioItem item, final LoadCallback callback) {
        // Null and empty paths stop here, before any player exists.
        if (item.path == null || item.path.length() == 0) {
            fail(callback, context.getString(R.string.track_has_no_path), ERROR_NO_PATH);
            return;
        }
        // Built up front so both failure paths report the same text naming the path.
        final String failure = context.getString(R.string.unable_to_play_track, item.path);
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                callback.onResult(new AudioResult(mp));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                fail(callback, failure, ERROR_PREPARE);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an OnCompletionListener.
                return true;
            }
        });
        try {
            player.setDataSource(item.path);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            player.release();
            fail(callback, failure, ERROR_PREPARE);
        }
    }

    private static void fail(LoadCallback callback, String message, int code) {
        // onMessage always comes before onResult, so a callback can keep the message before the
        // result arrives.
        callback.onMessage(message, code);
        callback.onResult(new AudioResult(null));
    }
}
