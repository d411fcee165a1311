/*
 * The base activity owns the track list adapter, the single MediaPlayer and the pending tag read,
 * while each subclass supplies its manager's intents and callbacks. onCreate lists whatever
 * playlist is already current. loadPlaylist then registers the receiver and starts the load. A
 * not-loaded broadcast calls expandNewPlaylist, and any other listened action relists the tracks.
 * A tap goes to play, whose callback ends in onTrackLoaded; a long press goes to showInfo, which
 * uses readInfo and dialogs 2 and 3. The static helpers take the activity as a parameter so
 * subclass callbacks can reach its private state. onDestroy unregisters the receiver, cancels the
 * read and releases the player.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.Future;

/**
 * What both player screens share: the list of their PlaylistManager's tracks, playing a tapped
 * track and the info of a long-pressed one in dialog 2, with dialog 3 shown while its tags are
 * read. Each screen names its manager and its callbacks.
 */
abstract class PlayerActivity extends Activity {
    /**
     * Set by the screens' callbacks; only infoTitle and infoText are read here, when dialog 2 is
     * built.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    /** The text of the info dialog, built from the info fields. */
    String infoText;
    /**
     * Kept so cancelTagRead and onDestroy can stop the read; null when none has started or after a
     * cancel.
     */
    private Future<?> tagRead;
    /**
     * At most one player exists; stopPlaying releases the old one before onTrackLoaded stores a
     * new one.
     */
    private MediaPlayer player;
    private ArrayAdapter<AudioItem> tracks;
    private TextView nowPlaying;

    /**
     * Set in loadPlaylist so onReceive can tell the not-loaded broadcast from the loaded and
     * expanded ones.
     */
    private String notLoadedAction;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every other action the filter admits, loaded or expanded, just relists the tracks.
            if (intent.getAction().equals(notLoadedAction)) {
                expandNewPlaylist();
            } else {
                showTracks();
            }
        }
    };

    /** The manager's current playlist. */
    abstract Playlist currentPlaylist();

    /** Makes a new playlist current in the manager and starts its EXPAND (see {@link #expand}). */
    abstract void expandNewPlaylist();

    /** Loads the track for playing with the screen's load callback. */
    abstract void play(AudioItem item);

    /** Reads the track's info with the screen's callbacks (see {@link #readInfo}). */
    abstract void showInfo(AudioItem item);

    /** The message that the load callback kept from the last failed load. */
    abstract String keptLoadMessage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        nowPlaying = (TextView) findViewById(R.id.now_playing);
        // simple_list_item_1 shows each AudioItem by its toString.
        tracks = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        final ListView list = (ListView) findViewById(R.id.tracks);
        list.setAdapter(tracks);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter, which showTracks fills in playlist order.
                play(tracks.getItem(position));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showInfo(tracks.getItem(position));
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        // Lists the manager's playlist if one is already held; with none, the list starts empty.
        showTracks();
    }

    /**
     * Starts the manager's load of the app's playlist file. The tracks are listed again when the
     * manager reports its playlist loaded or expanded; when none was loaded, a new one is expanded.
     */
    final void loadPlaylist(Intent loadIntent, String loaded, String notLoaded, String expanded) {
        // Set before the receiver is registered, so onReceive compares against this call's action.
        notLoadedAction = notLoaded;
        final IntentFilter filter = new IntentFilter(loaded);
        filter.addAction(notLoaded);
        filter.addAction(expanded);
        // Added so broadcasts carrying CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(loadIntent);
    }

    /** A new empty playlist with the app's playlist id and title. */
    final Playlist newPlaylist() {
        return new Playlist.PlaylistExpander(getString(R.string.playlist_id), getString(R.string.playlist_title))
                .build();
    }

    /**
     * Starts the manager's EXPAND intent with the shipped track arrays, saving the result to the
     * app's playlist file. The keys are the manager's extras for the files, titles, descriptions
     * and track types arrays, then for save-after-expanding and the filename.
     */
    final void expand(Intent expandIntent, String... keys) {
        // The resource ids themselves, not the array contents, are put as int extras, in the order
        // the first four keys name them.
        final int[] arrays = {R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                R.array.playlist_track_types};
        for (int i = 0; i < arrays.length; i++) {
            // keys must have at least six entries. keys[0] to keys[3] pair with arrays by index;
            // for example, keys[2] gets R.array.playlist_descriptions.
            expandIntent.putExtra(keys[i], arrays[i]);
        }
        // keys[4] is set to true and keys[5] to the playlist filename string, and then the manager
        // is started.
        startService(expandIntent.putExtra(keys[4], true).putExtra(keys[5], getString(R.string.playlist_filename)));
    }

    private void showTracks() {
        // Cleared first so relisting never doubles the tracks; with no current playlist the list
        // stays empty.
        tracks.clear();
        final Playlist playlist = currentPlaylist();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
    }

    /**
     * Shows dialog 3 and reads the tags of the track's file off the main thread for the callback;
     * a track with no local file gets noFile, a read that fails gets failed.
     */
    final void readInfo(AudioItem item, TrackInfoCallback callback, Runnable noFile, Runnable failed) {
        // Dialog 3 is shown on both paths, so noFile, failed and the callback all run while it is
        // up.
        showDialog(3);
        // A null path, or one that is not a regular file, runs noFile at once on the calling
        // thread with no background read.
        if (item.path == null || !new File(item.path).isFile()) {
            noFile.run();
        } else {
            tagRead = TrackInfo.read(item.path, callback, failed);
        }
    }

    /** Plays the loaded track in place of the one playing, or shows why it could not be loaded. */
    static void onTrackLoaded(PlayerActivity activity, AudioItem item, AudioResult result) {
        // A null player marks a failed load: the subclass's kept message is shown and the current
        // player keeps playing.
        if (result.player == null) {
            Toast.makeText(activity, activity.keptLoadMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The old player is stopped and released before the field is replaced, so only one plays
        // at a time.
        activity.stopPlaying();
        activity.player = result.player;
        activity.player.start();
        activity.nowPlaying.setText(activity.getString(R.string.now_playing, item.title));
    }

    /** Stops waiting for the tag read. */
    static void cancelTagRead(PlayerActivity activity) {
        if (activity.tagRead != null) {
            // cancel(false) does not interrupt a read already running, which may still post its
            // result to the main thread.
            activity.tagRead.cancel(false);
            activity.tagRead = null;
        }
    }

    /** Drops the old info dialog so that showDialog(2) builds it anew. */
    static void removeInfoDialog(PlayerActivity activity) {
        // Without removal, showDialog(2) would reuse the cached dialog with the first track's
        // title and text; after it, onCreateDialog builds the dialog again from the current
        // fields.
        activity.removeDialog(2);
    }

    /** The value, or "" for a tag the file does not have. */
    static String text(String value) {
        return value != null ? value : "";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The title and message are fixed when the dialog is built, which is why
            // removeInfoDialog must run before each new show.
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        // Other ids fall through to Activity's default.
        return super.onCreateDialog(id);
    }

    private void stopPlaying() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops relists into a destroyed activity; the tag read is then
        // cancelled and the player released.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        cancelTagRead(this);
        stopPlaying();
        super.onDestroy();
    }
}
