package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service to load, expand and save playlists.
 *
 * Sends broadcasts when events are successful (PLAYLIST_LOADED and
 * PLAYLIST_EXPANDED) or have encountered an error (ERROR).
 * <ul>
 *   <li>PLAYLIST_LOADED includes the filename
 *   {@link #EXTRA_FILENAME} and playlist id
 *   {@link #EXTRA_PLAYLIST_ID}.</li>
 *   <li>PLAYLIST_EXPANDED includes the playlist id
 *   {@link #EXTRA_PLAYLIST_ID}.</li>
 *   <li>ERROR includes filename {@link #EXTRA_FILENAME} and/or playlist id
 *   {@link #EXTRA_PLAYLIST_ID} and the latest {@link PlaylistStatus}
 *   {@link #EXTRA_STATUS}.</li>
 * </ul>
 */
public class Audioplayer_1596204264_13e7144da5_PlaylistManager extends IntentService {
    /** Playlist loader. */
    private volatile Playlist.PlaylistLoader loader;

    /** Playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** {@link LocalBroadcastManager} instance to send broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Whether the current background service has been cancelled. */
    private volatile boolean cancelled;

    /** Status of the background service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The last playlist loaded or expanded. */
    private static Playlist lastPlaylist;

    /**
     * The name passed to IntentService names its worker thread; intents are handled one at a time,
     * in arrival order, on that thread.
     */
    public Audioplayer_1596204264_13e7144da5_PlaylistManager() {
        super("Audioplayer_1596204264_13e7144da5_PlaylistManager");
    }

    /**
     * @return Recommended prefix to use for broadcast receiver actions to be used with this class.
     */
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant is built from this prefix, so senders and
        // receivers must agree on it. The EXTRA_ keys do not use it.
        return "net.bravenix.lawas.poppy.mercury.sampleuser.Audioplayer_1596204264_13e7144da5.PlaylistManager.";
    }

    /** Action to perform a playlist load operation in the service. */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /** Action to expand the last playlist in the service. */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /** Action to perform a playlist save operation in the service. */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** Action to cancel the playlist operation(s) in the service. */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** Extra with the fully-qualified local filename of the playlist. */
    public static final String EXTRA_FILENAME = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.FILENAME";

    /** Extra with a {@link PlaylistStatus} name. */
    public static final String EXTRA_STATUS = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.STATUS";

    /*
     * = EXTRAS USED BY EXPAND =========================================================================================
     */
    /** Intent Extra with the integer resource id for a filename resource array. */
    public static final String EXTRA_FILES_RES_ID = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.FILES_RES_ID";

    /** Intent Extra with the integer resource id for a titles resource array. */
    public static final String EXTRA_TITLES_RES_ID = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.TITLES_RES_ID";

    /** Intent Extra with the integer resource id for an array of descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Intent Extra with integer resource id for an array of track type names. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Intent Extra with the playlist id string after a playlist has been expanded. */
    public static final String EXTRA_PLAYLIST_ID = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent Extra with the maximum age in milliseconds of a cached playlist to use. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Whether to perform a playlist save immediately after the playlist has been expanded. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.bravenix.lawas.poppy.mercury.sampleuser.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * = BROADCASTS =========================================================================================
     */
    /** Sent when a playlist has been successfully loaded. */
    public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Sent when a playlist has been successfully expanded. */
    public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Sent when a playlist has been successfully saved to disk. */
    public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Sent when a playlist has NOT been loaded. */
    public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Sent when a playlist operation has encountered an error. */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /*
     * = PREFERENCES =========================================================================================
     */
    /** SharedPreference key to use to store & retrieve the {@link PlaylistStatus}. */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Creates an intent for the playlist service to perform a playlist load
     * operation for the given file.
     *
     * @param context Context.
     * @param filename the target local filename.
     *
     * @return Intent ready to be used with startService().
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596204264_13e7144da5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check, so the file is read whatever its
        // timestamp. Without this extra, onHandleIntent applies a one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sets a new playlist so that it can be retrieved by other components.
     *
     * @param newPlaylist the new playlist to use to be supplied to a caller.
     */
    static void setLastPlaylist(Playlist newPlaylist) {
        // This is a static field, so the value outlives any single service instance and is shared
        // with callers in the same process.
        lastPlaylist = newPlaylist;
    }

    /**
     * @return the most-recently loaded/expanded playlist.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * @param context context to use to get a shared preference.
     *
     * @return the saved {@link PlaylistStatus} (if any) saved previously in
     *         {@link SharedPreferences}.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been persisted.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // This preference file name must stay identical to the one in persistStatus, or reads will
        // not see written statuses.
        final SharedPreferences prefs = context.getSharedPreferences(
                "net.bravenix.lawas.poppy.mercury.sampleuser.Audioplayer_1596204264_13e7144da5.PlaylistManager",
                Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            final String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be an exact PlaylistStatus name; valueOf throws
            // IllegalArgumentException otherwise. persistStatus always writes value.name().
            result = PlaylistStatus.valueOf(value);
        }

        return result;
    }

    /**
     * @param context context to use to get a shared preference.
     *
     * @return Playlist is in status {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context context to use to get a shared preference.
     *
     * @return Playlist is in status {@link PlaylistStatus#LOADING} or
     *         {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading as well.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @param context context to use to get a shared preference.
     *
     * @return Playlist is in status {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving as well.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Loads a playlist from the given file if it is no older than the maximum
     * age, otherwise marks the cache as stale.
     *
     * @param fileName the cache file.
     * @param maxAgeMillis the maximum age in milliseconds before the cache is
     *            considered 'stale'.
     *
     * @return Playlist ready to use if successful, or null if not.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // The loader is kept in a field so onStartCommand and onDestroy can cancel it from another
        // thread.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from the start of the
                // request.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // If the loader is cancelled or failed, null is returned. A failure sets
                // ERROR_LOADING; a cancel leaves the status as the caller set it.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a timestamp 3,600,000 ms old with the one-day limit of
                    // 86,400,000 ms is fresh.
                    final long lastUpdateAgeMillis = nowMillis - loader.timestamp;

                    // A limit of 0 or less disables the age check. With a limit, a negative age
                    // (timestamp in the future) is treated as stale.
                    if ((maxAgeMillis <= 0) || ((lastUpdateAgeMillis >= 0) && (lastUpdateAgeMillis <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only for a fresh load, never for a stale one.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Indicate that the cache is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This clause must stay before the IOException clause, because
                // FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null here covers stale, not found, I/O error, failed and cancelled loads.
        return playlist;
    }

    /**
     * Saves the playlist to a local file that can be loaded again at any time.
     *
     * @param playlist the playlist to save.
     * @param fileName the desired filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null filename or an empty filename skips straight to the error path
        // below.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field points any cancel request at this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    // Returning here keeps the success path from also reporting ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on rejected input or an IOException. No playlist id is known here, so only the
        // filename is sent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sends a broadcast that the playlist has been successfully saved.
     *
     * @param fileName the saved file name.
     */
    private void broadcastPlaylistSaved(String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an error broadcast along with the current status (which is
     * considered an error status).
     *
     * @param fileName the filename where the error occurred.
     * @param playlistId the playlist id where the error occurred.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the current status field, so callers must call setStatus before broadcasting.
        broadcast.putExtra(Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Saves a given playlist status using shared preferences.
     *
     * @param key the pref key.
     * @param value the value.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "net.bravenix.lawas.poppy.mercury.sampleuser.Audioplayer_1596204264_13e7144da5.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so readStatus in other components sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Sets the current status for the playlist service.
     *
     * @param newStatus the new status to use.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field and the persisted preference are updated together; other components read only
        // the preference.
        status = newStatus;
        persistStatus(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast path uses this field, so no broadcast can be sent before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running loader is only cancelled while no save is in progress.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // An expander that is running or pending is cancelled so it does not outlive the service.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored, and no status is written.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms
                // (one day).
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

                if ((fileName != null) && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is reported as CANCELLED_LOADING and not stored.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // lastPlaylist changes only on a successful, uncancelled load.
                        lastPlaylist = playlist;

                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        broadcast.putExtra(Audioplayer_1596204264_13e7144da5_PlaylistManager.EXTRA_FILENAME,
                                fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the last loaded or set playlist, so a load or setLastPlaylist
                // must come first.
                final Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    Playlist result = null;

                    // All four resource ids are required. A missing extra gives 0, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] fileUrls = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.version = playlist.version;

                                result = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over any result that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(result);

                        final Intent broadcast = new Intent();
                        broadcast.setAction(Audioplayer_1596204264_13e7144da5_PlaylistManager.BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded result replaces lastPlaylist, so a later ACTION_SAVE or
                        // ACTION_EXPAND uses it.
                        lastPlaylist = result;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // There was no playlist to expand, so neither a filename nor a playlist id is
                    // sent.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist ends in ERROR_SAVING and an ERROR broadcast.
                savePlaylist(lastPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // another intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never cleared in this class, so it stays set for the rest of this
                // instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
