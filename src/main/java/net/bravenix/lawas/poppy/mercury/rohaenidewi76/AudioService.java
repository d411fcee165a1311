/*
 * One static playlist for the whole process. Every access is static synchronized and locks on the
 * class, so a reader on one thread sees the last playlist set on another.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * The playback side's record of the playlist in use, kept up to date by the playlist services.
 */
public final class AudioService {

    /**
     * Null until a playlist is loaded or expanded.
     */
    private static Playlist playlistInUse;

    private AudioService() {
    }

    static synchronized Playlist getPlaylistInUse() {
        return playlistInUse;
    }

    /** A freshly loaded playlist becomes the one in use. */
    static synchronized void onPlaylistLoaded(Playlist playlist) {
        playlistInUse = playlist;
    }

    /** The expanded copy of a playlist becomes the one in use. */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        playlistInUse = playlist;
    }
}
