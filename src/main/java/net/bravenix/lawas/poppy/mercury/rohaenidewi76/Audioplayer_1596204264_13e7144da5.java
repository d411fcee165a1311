/*
 * onCreate gives loadPlaylist the manager's load intent for the playlist file, along with its
 * loaded, not-loaded and expanded broadcast names. Playing a track and showing its info each hand
 * a small object, holding the activity and the item, to AudioLoader or readInfo. Those objects
 * write straight into the activity's fields. A failed load leaves its message in loadErrorMessage
 * before its result arrives, and keptLoadMessage hands it back. Both successful info paths end by
 * building infoText and showing dialog 2.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Player screen of Audioplayer_1596204264_13e7144da5_PlaylistManager's playlist; its info shows
 * the year and the track's description.
 */
public class Audioplayer_1596204264_13e7144da5 extends PlayerActivity {
    /** Kept from the last failed load, shown when its result arrives. */
    String loadErrorMessage;
    /**
     * Taken from the track's tags, or empty when none were read.
     */
    String infoYear;
    /**
     * Always the item's own description, never taken from tags.
     */
    String infoDescription;
    /**
     * Set by both info handlers just before dialog 2 is shown; InfoFailure leaves it as it was.
     */
    boolean infoAvailable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlaylist(Audioplayer_1596204264_13e7144da5_PlaylistManager.buildLoadIntent(this,
                getString(R.string.playlist_filename)), Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_LOADED,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_NOT_LOADED,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_EXPANDED);
    }

    @Override
    Playlist currentPlaylist() {
        return Audioplayer_1596204264_13e7144da5_PlaylistManager.getLastPlaylist();
    }

    @Override
    void expandNewPlaylist() {
        // Stored before the expand intent goes out, so currentPlaylist returns the new playlist
        // from here on.
        Audioplayer_1596204264_13e7144da5_PlaylistManager.setLastPlaylist(newPlaylist());
        expand(new Intent(Audioplayer_1596204264_13e7144da5_PlaylistManager.ACTION_EXPAND, null, this,
                        Audioplayer_1596204264_13e7144da5_PlaylistManager.class),
                Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_FILES_RES_ID,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_TITLES_RES_ID,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_FILENAME);
    }

    @Override
    void play(AudioItem item) {
        // Each play gets a fresh loader and callback. The callback keeps the item, so a result is
        // matched to the track it was started for even if another play starts meanwhile.
        new AudioLoader(this).load(item, new PlayCallback(this, item));
    }

    @Override
    void showInfo(AudioItem item) {
        // readInfo gets one handler for a tag result, one that fills the fields from the item
        // alone, and one for failure.
        readInfo(item, new InfoCallback(this, item),
                new NoFileInfo(this, item), new InfoFailure(this));
    }

    @Override
    String keptLoadMessage() {
        // Null until a load fails; each later failure overwrites it.
        return loadErrorMessage;
    }

    /** Builds the info dialog's text from the info fields. */
    static void buildInfoText(Audioplayer_1596204264_13e7144da5 activity) {
        // Fills info_text_year with artist, album, year, description and comment, each passed
        // through text, then trims both ends of the result.
        activity.infoText = activity.getString(R.string.info_text_year, text(activity.infoArtist),
                text(activity.infoAlbum), text(activity.infoYear), text(activity.infoDescription),
                text(activity.infoComment)).trim();
    }

    /**
     * Load callback tied to one AudioItem.
     */
    static final class PlayCallback implements AudioLoader.LoadCallback {
        final Audioplayer_1596204264_13e7144da5 owner;

        final AudioItem item;

        PlayCallback(Audioplayer_1596204264_13e7144da5 outer, AudioItem audioItem) {
            owner = outer;
            item = audioItem;
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only ERROR_NO_PATH and ERROR_PREPARE keep the message as the load error message.
            // Other codes are ignored.
            if (code == AudioLoader.ERROR_NO_PATH || code == AudioLoader.ERROR_PREPARE) {
                owner.loadErrorMessage = message;
            }
        }

        @Override
        public final void onResult(AudioResult result) {
            // The item bound when play was called goes along, with a null player in the result
            // when loading failed.
            onTrackLoaded(owner, item, result);
        }
    }

    /**
     * Bound to the item whose info was asked for, so the title and description come from that item
     * even when trackInfo is null.
     */
    static final class InfoCallback implements TrackInfoCallback {
        final Audioplayer_1596204264_13e7144da5 owner;

        final AudioItem item;

        InfoCallback(Audioplayer_1596204264_13e7144da5 outer, AudioItem audioItem) {
            owner = outer;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dismisses dialog 3, fills the info fields from the result, then shows dialog 2.
            owner.removeDialog(3);
            cancelTagRead(owner);
            owner.infoTitle = item.title;
            // Null track info clears artist, album and year so values from an earlier item don't
            // remain.
            if (trackInfo != null) {
                owner.infoArtist = trackInfo.artist;
                owner.infoAlbum = trackInfo.album;
                owner.infoYear = trackInfo.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // The comment is blanked whether or not tags arrived.
            owner.infoComment = "";
            owner.infoDescription = item.description;
            // Built only after every field is set, so the text never mixes this item's values with
            // an earlier item's.
            buildInfoText(owner);
            owner.infoAvailable = true;
            // Here removeInfoDialog runs after the fields are set; NoFileInfo runs it before.
            removeInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    /**
     * Runnable that fills only title and description from the item. The other fields are cleared so no
     * earlier values remain.
     */
    static final class NoFileInfo implements Runnable {
        final Audioplayer_1596204264_13e7144da5 owner;

        final AudioItem item;

        NoFileInfo(Audioplayer_1596204264_13e7144da5 outer, AudioItem audioItem) {
            owner = outer;
            item = audioItem;
        }

        /**
         * Leaves the same field values as InfoCallback given null trackInfo.
         */
        @Override
        public final void run() {
            owner.removeDialog(3);
            cancelTagRead(owner);
            removeInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            buildInfoText(owner);
            owner.infoAvailable = true;
            owner.showDialog(2);
        }
    }

    /**
     * Runnable that dismisses dialog 3 and shows a long toast.
     */
    static final class InfoFailure implements Runnable {
        final Audioplayer_1596204264_13e7144da5 owner;

        InfoFailure(Audioplayer_1596204264_13e7144da5 outer) {
            owner = outer;
        }

        @Override
        public final void run() {
            // No info field or infoAvailable changes, and dialog 2 is not shown.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
