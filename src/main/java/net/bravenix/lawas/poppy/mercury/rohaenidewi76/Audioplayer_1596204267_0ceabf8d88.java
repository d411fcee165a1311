package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Intent;
import android.os.Bundle;

/**
 * Player screen of Audioplayer_1596204267_0ceabf8d88_PlaylistManager's playlist; its info shows
 * the genre and the track's path.
 */
public class Audioplayer_1596204267_0ceabf8d88 extends PlayerActivity {
    /** Kept from the last failed load, shown when its result arrives. */
    String errorSource;
    String infoGenre;
    String infoPath;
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
        new AudioLoader(this).load(item, new Audioplayer_1596204267_0ceabf8d88$16(this, item));
    }

    @Override
    void showInfo(AudioItem item) {
        readInfo(item, new Audioplayer_1596204267_0ceabf8d88$17(this, item),
                new Audioplayer_1596204267_0ceabf8d88$18(this, item), new Audioplayer_1596204267_0ceabf8d88$19(this));
    }

    @Override
    String keptLoadMessage() {
        return errorSource;
    }

    /** Builds the info dialog's text from the info fields. */
    static void buildInfoText(Audioplayer_1596204267_0ceabf8d88 activity) {
        activity.infoText = activity.getString(R.string.info_text_genre, text(activity.infoArtist),
                text(activity.infoAlbum), text(activity.infoGenre), text(activity.infoPath),
                text(activity.infoComment)).trim();
    }
}
