/*
 * Runs playlist jobs on IntentService's background worker thread, one intent at a time: it loads a
 * playlist file, expands the current playlist with tracks read from string-array resources, and
 * saves the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, so other components can poll progress through readStatus and the
 * static is... helpers without reaching the service. Results go out as local broadcasts (loaded,
 * not loaded, expanded, saved or error), and error broadcasts carry the status name. The current
 * playlist lives in a static field, and a cancel intent sets flags from onStartCommand while
 * onHandleIntent is still working.
 */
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
 * Loads a playlist from a file, expands the current playlist with tracks from resource arrays
 * and saves a playlist back to a file.
 **/
public class Audioplayer_1596204267_0ceabf8d88_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file holding the persisted status; saveStatus writes it and
     * readStatus reads it.
     */
    private static final String PREFS_NAME = "net.bravenix.lawas.poppy.mercury.demouser.Audioplayer_1596204267_0ceabf8d88.PlaylistManager";

    private static final String ACTION_PREFIX = "net.bravenix.lawas.poppy.mercury.demouser.Audioplayer_1596204267_0ceabf8d88.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use their own prefix, distinct from ACTION_PREFIX, so they are not built from the
     * action and broadcast names.
     */
    private static final String EXTRA_PREFIX = "net.bravenix.lawas.poppy.mercury.demouser.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Age limit used by ACTION_LOAD; 0 or less turns the check off, and when the extra is absent
     * onHandleIntent uses 24*60*60*1000 = 86,400,000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Key under which setStatus stores the status enum's name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static so it outlives one service instance: an IntentService stops once its queue is
     * drained, and the next instance still sees the playlist made current by the last load or
     * expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled, while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader reader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel intent and kept for the rest of this instance's life, so a later load
     * or expand on it reports a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate, before any intent is handled; its broadcasts reach only receivers in
     * this process.
     */
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1596204267_0ceabf8d88_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Audioplayer_1596204267_0ceabf8d88_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the file is accepted whatever its timestamp; without this extra
     * onHandleIntent would apply the one-day limit.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596204267_0ceabf8d88_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @param filename
     * @param maxAgeMilliSecs check if the playlist file is not older than this number of msecs
     *                        (0== means do not check age)
     * @return null if the loading has failed, else return the loaded Playlist.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader goes into the field before loading so a cancel from onStartCommand or
        // onDestroy can reach it while load runs.
        reader = new Playlist.PlaylistLoader();
        if (reader != null) {
            try {
                // The clock is read before load, so the file's age is measured from the moment
                // loading began.
                long milliSecsNow = System.currentTimeMillis();
                reader.load(this, filename);
                // A cancelled load returns null and leaves the status at LOADING; onHandleIntent
                // then sees the cancelled reader and records CANCELLED_LOADING.
                if (reader.isCancelled() || reader.hasFailed()) {
                    playlist = null;
                    if (reader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long msecsDiff = milliSecsNow - reader.timestamp;
                    // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before now,
                    // msecsDiff is 90,000,000, which exceeds the limit, so the result is STALE; a
                    // negative difference, a timestamp in the future, is also stale, and maxAge 0
                    // skips the check.
                    if (maxAgeMilliSecs>0 && (msecsDiff<0 || msecsDiff>maxAgeMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = reader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Only a fresh, successful load notifies AudioService, and it does so before
                    // onHandleIntent makes the playlist current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // Caught ahead of its superclass IOException so that a missing file is reported as
                // NOT_FOUND and not as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return the last known status of the PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads only the persisted value, so any component can call it while the service is not
        // running; with nothing stored it answers UNKNOWN.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf needs an exact constant name, which is what saveStatus writes through
            // name().
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(outgoingIntent);
    }

    /**
     * Reports the status field's name so receivers learn which step failed; each caller sets the
     * status just before calling. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent outgoingIntent = new Intent();
        outgoingIntent.setAction(BROADCAST_ERROR);
        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outgoingIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(outgoingIntent);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        // commit writes synchronously, so by the time setStatus returns, readStatus called from
        // another component sees the new value.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast; a successful save broadcasts and returns early, so the tail runs only on bad
     * input or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The reader field is reused here, wrapping the given playlist for writing; because
            // status is SAVING, onDestroy leaves it running.
            reader = new Playlist.PlaylistLoader(playlist);
            try {
                reader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds onDestroy and broadcastError, while the persisted copy feeds readStatus;
        // every change updates both.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * @return the current playlist known to the PlaylistManager.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers check the persisted value, not the field, so callers need only a
     * ContextWrapper and not a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading, unless a save is in progress
        if (status != PlaylistStatus.SAVING && reader != null && (reader.isPending() || reader.isRunning())) {
            // Marking the loader cancelled makes its isCancelled check true, which loadPlaylist
            // and onHandleIntent treat as a cancelled load.
            reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // cancel expanding
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the worker thread, one queued intent at a time, so loading, expanding and saving
        // never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so even a request that is
                // rejected shows as loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // load the playlist from the file
                    Playlist tempPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Cancellation is checked after the load: the instance flag or either
                    // cancelled worker object wins over a loaded playlist, which is then dropped
                    // and does not become current.
                    if (cancelled || (reader!=null && reader.isCancelled()) || (expander!=null && expander.isCancelled())) {   // canceled?
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // playlist loaded?
                    else {
                        if (tempPlaylist != null) {
                            // register the new playlist as the current playlist
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast, so a receiver
                            // that calls getCurrentPlaylist gets the new one.
                            setCurrentPlaylist(tempPlaylist);
                            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                            outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
                            broadcaster.sendBroadcast(outgoingIntent);
                        } else {
                            Intent outgoingIntent = new Intent();
                            outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING), telling receivers why nothing was loaded.
                            outgoingIntent.putExtra(EXTRA_STATUS, status.name());
                            outgoingIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(outgoingIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion always starts from the current playlist; if there is none, the request
                // ends as ERROR_EXPANDING with an error broadcast that has neither filename nor
                // id.
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Requires the flag to be set; a null filename passes this empty-string test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {   // canceled?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    }
                    else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String [] trackTypes;

                                // The expander goes into the field before it runs, so
                                // onStartCommand or onDestroy can cancel it; it starts from the
                                // original's id and title.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.description = originalPlaylist.description;
                                    expander.artwork = originalPlaylist.artwork;
                                    expander.category = originalPlaylist.category;
                                    expander.author = originalPlaylist.author;
                                    // The built playlist keeps the original's metadata and adds
                                    // the tracks from the four resource arrays.
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled while it ran wins over any playlist it built, which is
                    // then dropped.
                    if (expander!=null && expander.isCancelled()) {   // canceled?
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the expanded playlist before it becomes current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Make the expanded playlist the current playlist
                        Intent outgoingIntent = new Intent();
                        outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast goes out, as
                        // in the load case.
                        setCurrentPlaylist(expandedPlaylist);
                        outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(outgoingIntent);

                        // save playlist?
                        if (saveAfterExpanding) {
                            // The save runs only after the expanded broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        // Reached when nothing was built and the flag is clear; when the flag was
                        // set, the earlier branch has already reported CANCELLED_EXPANDING.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // Stored here so that a rejected save still passes through SAVING before
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // save the current playlist to the file
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
            // make sure any lengthy action gets interrupted
            cancelled = true;
            if (reader!=null) {
                reader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander!=null) {
                expander.cancel();
            }
            // stop the service
            stopSelf();
        }
        // The cancel intent is still queued through the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
