package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Intent;
import android.os.Bundle;

/**
 * Player screen of Audioplayer_1596204264_13e7144da5_PlaylistManager's playlist; its info shows
 * the year and the track's description.
 */
public class Audioplayer_1596204264_13e7144da5 extends PlayerActivity {
    /** Kept from the last failed load, shown when its result arrives. */
    String loadErrorMessage;
    String infoYear;
    String infoDescription;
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
        new AudioLoader(this).load(item, new Audioplayer_1596204264_13e7144da5$16(this, item));
    }

    @Override
    void showInfo(AudioItem item) {
        readInfo(item, new Audioplayer_1596204264_13e7144da5$17(this, item),
                new Audioplayer_1596204264_13e7144da5$18(this, item), new Audioplayer_1596204264_13e7144da5$19(this));
    }

    @Override
    String keptLoadMessage() {
        return loadErrorMessage;
    }

    /** Builds the info dialog's text from the info fields. */
    static void buildInfoText(Audioplayer_1596204264_13e7144da5 activity) {
        activity.infoText = activity.getString(R.string.info_text_year, text(activity.infoArtist),
                text(activity.infoAlbum), text(activity.infoYear), text(activity.infoDescription),
                text(activity.infoComment)).trim();
    }
}
