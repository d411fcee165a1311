/*
 * player is null after a failed load; the package-private constructor means results are built only
 * inside this package.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.media.MediaPlayer;

/**
 * What AudioLoader hands on for a track: the player prepared for it, or none when loading failed.
 */
public class AudioResult {
    public final MediaPlayer player;

    AudioResult(MediaPlayer player) {
        this.player = player;
    }
}
