/*
 * onCreate passes loadPlaylist the manager's load intent for the playlist file, together with its
 * loaded, not-loaded and expanded broadcast names. Expanding stores a new playlist in the manager
 * before sending the expand intent. For each play or info request, a small object holding the
 * activity and the item goes to AudioLoader or readInfo. That object later writes the outcome into
 * the activity's fields. A failed load's message waits in loadErrorMessage for keptLoadMessage.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Player screen of Audioplayer_1596204267_0ceabf8d88_PlaylistManager's playlist; its info shows
 * the genre and the track's path.
 */
public class Audioplayer_1596204267_0ceabf8d88 extends PlayerActivity {
    /** Kept from the last failed load, shown when its result arrives. */
    String loadErrorMessage;
    /**
     * The tag genre, or empty when no tags arrived.
     */
    String infoGenre;
    /**
     * The item's own path, copied in both info handlers whether or not tags were read.
     */
    String infoPath;
    /**
     * Set by InfoCallback and NoFileInfo before dialog 2 is shown; InfoFailure leaves it alone.
     */
    boolean showingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlaylist(Audioplayer_1596204267_0ceabf8d88_PlaylistManager.createLoadIntent(this,
                getString(R.string.playlist_filename)),
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1596204267_0ceabf8d88_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void expandNewPlaylist() {
        // Set before expand is called, so currentPlaylist already returns the new playlist.
        Audioplayer_1596204267_0ceabf8d88_PlaylistManager.setCurrentPlaylist(newPlaylist());
        expand(new Intent(Audioplayer_1596204267_0ceabf8d88_PlaylistManager.ACTION_EXPAND, null, this,
                        Audioplayer_1596204267_0ceabf8d88_PlaylistManager.class),
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.EXTRA_FILES_RES_ID,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                Audioplayer_1596204267_0ceabf8d88_PlaylistManager.EXTRA_FILENAME);
    }

    @Override
    void play(AudioItem item) {
        // Each play gets a new loader and a callback tied to this item, so overlapping plays keep
        // their results apart.
        new AudioLoader(this).load(item, new PlayCallback(this, item));
    }

    @Override
    void showInfo(AudioItem item) {
        // One handler for each outcome of readInfo: tags read, fields filled from the item alone,
        // or failure.
        readInfo(item, new InfoCallback(this, item),
                new NoFileInfo(this, item), new InfoFailure(this));
    }

    @Override
    String keptLoadMessage() {
        // Null until a load fails with ERROR_NO_PATH or ERROR_PREPARE; each later such failure
        // overwrites it.
        return loadErrorMessage;
    }

    /** Builds the info dialog's text from the info fields. */
    static void buildInfoText(Audioplayer_1596204267_0ceabf8d88 activity) {
        // Formats info_text_genre from artist, album, genre, path and comment, each passed through
        // text, then trims both ends.
        activity.infoText = activity.getString(R.string.info_text_genre, text(activity.infoArtist),
                text(activity.infoAlbum), text(activity.infoGenre), text(activity.infoPath),
                text(activity.infoComment)).trim();
    }

    /**
     * A load callback bound to one AudioItem; results are forwarded to the owner together with that
     * item.
     */
    static final class PlayCallback
            implements AudioLoader.LoadCallback {
        final Audioplayer_1596204267_0ceabf8d88 owner;
        final AudioItem audioItem;

        PlayCallback(Audioplayer_1596204267_0ceabf8d88 outer, AudioItem audioItem) {
            this.owner = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onMessage(String message, int errorCode) {
            // Only these two codes keep the reported message.
            if ((errorCode == AudioLoader.ERROR_NO_PATH) || (errorCode == AudioLoader.ERROR_PREPARE)) {
                // Stored before onResult runs, since AudioLoader always sends the message first.
                owner.loadErrorMessage = message;
            }
        }

        @Override
        public final void onResult(AudioResult result) {
            // The bound AudioItem is passed along so the owner knows which item the result belongs to.
            onTrackLoaded(owner, audioItem, result);
        }
    }

    /**
     * Bound to the item whose info was asked for, so the title and path come from that item even
     * without tags.
     */
    static final class InfoCallback
            implements TrackInfoCallback {
        final Audioplayer_1596204267_0ceabf8d88 owner;
        final AudioItem audioItem;

        InfoCallback(Audioplayer_1596204267_0ceabf8d88 outer, AudioItem audioItem) {
            this.owner = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the owner's fields are filled and dialog 2 is shown.
            owner.removeDialog(3);

            cancelTagRead(owner);

            owner.infoTitle = audioItem.title;
            // When trackInfo is null, these fields hold empty strings, never null.
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                // The genre replaces any value an earlier item left.
                owner.infoGenre = trackInfo.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            // The comment field is always cleared, whether or not track info arrived.
            owner.infoComment = "";
            owner.infoPath = audioItem.path;
            // Rebuilt only after every field is set, so the text matches this item alone.
            buildInfoText(owner);

            // showingInfo is set before removeInfoDialog and showDialog run.
            owner.showingInfo = true;
            removeInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    /**
     * Ends with the same field values that InfoCallback sets for null trackInfo.
     */
    static final class NoFileInfo
            implements Runnable {
        final Audioplayer_1596204267_0ceabf8d88 owner;
        final AudioItem audioItem;

        NoFileInfo(Audioplayer_1596204267_0ceabf8d88 outer, AudioItem audioItem) {
            this.owner = outer;
            this.audioItem = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            cancelTagRead(owner);
            // Here removeInfoDialog runs before the fields are filled, unlike in the track-info callback.
            removeInfoDialog(owner);

            owner.infoTitle = audioItem.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoPath = audioItem.path;
            buildInfoText(owner);

            owner.showingInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Touches no info field and leaves showingInfo as it was; dialog 2 is not shown.
     */
    static final class InfoFailure
            implements Runnable {
        final Audioplayer_1596204267_0ceabf8d88 owner;

        InfoFailure(Audioplayer_1596204267_0ceabf8d88 outer) {
            this.owner = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first, then a long toast reports the failure.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
