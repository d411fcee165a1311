/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * through local broadcasts. It records a status enum both in a field and in private shared
 * preferences, so other components can poll it through readStatus. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expand rebuilds the static current playlist with
 * tracks from four string-array resources and can then save it, while a save writes the current
 * playlist. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * active loader or expander; onHandleIntent checks those flags after the work returns.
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

public class Audioplayer_1596204262_ed26a21e01_PlaylistManager extends IntentService {

  /**
   * Actions and broadcasts use PACKAGE_PREFIX while extras use EXTRA_PREFIX, so receivers must
   * build extra keys from EXTRA_PREFIX.
   */
  private static final String PACKAGE_PREFIX = "net.bravenix.lawas.poppy.mercury.exampleuser.Audioplayer_1596204262_ed26a21e01.PlaylistManager.";
  private static final String EXTRA_PREFIX = "net.bravenix.lawas.poppy.mercury.exampleuser.PlaylistManager.";
  private static final String PREFS_NAME = "net.bravenix.lawas.poppy.mercury.exampleuser.Audioplayer_1596204262_ed26a21e01.PlaylistManager";

  private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
  private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX +
      "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +
      "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Equals 86,400,000 ms and is the default maximum age when a load intent lacks
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long MILLISECS_PER_DAY = 1000L * 60L * 60L * 24L;

  private static final String WORKER_THREAD_NAME = "Audioplayer_1596204262_ed26a21e01_PlaylistManager";
  private static final String STATUS_KEY = "STATUS";

  /**
   * Static, so the playlist outlives a single service instance; only the success broadcasts and
   * setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist;
  /**
   * In-memory copy of the last status set; the broadcasts and onDestroy read it instead of the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager manager;
  /**
   * Set on the main thread by a cancel intent and read by the worker thread between steps.
   */
  private volatile boolean cancelled;

  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status, so any component with a ContextWrapper can ask without holding
   * this service instance.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so both return true while an
    // expansion runs.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596204262_ed26a21e01_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // The load intent built here disables the staleness check; an intent without this extra gets
    // the one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means don't check age
    return intent;
  }

  public Audioplayer_1596204262_ed26a21e01_PlaylistManager() {
    super(WORKER_THREAD_NAME);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            MILLISECS_PER_DAY);
        // A null or empty filename goes straight to ERROR_LOADING without creating a loader.
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          //check whether cancel was requested; handle it accordingly
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            // This overwrites whatever status loadPlaylist set, and the result is dropped even if
            // a playlist was built.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          //broadcast load success or fail according to result
          if (playlist != null) {
            broadcastPlaylistLoaded(playlist, filename);
          } else {
            // A null result covers stale, missing and failed files; the broadcast carries the
            // status loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) so receivers can tell
            // them apart.
            broadcastPlaylistNotLoaded(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion builds on an already loaded playlist; without one it ends in ERROR_EXPANDING
        // with neither filename nor id.
        Playlist oldPlaylist = getCurrentPlaylist();
        if (oldPlaylist != null) {
          String playlistID = oldPlaylist.id;
          // Missing extras default to 0, so callers must supply all four resource ids.
          int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist then rejects it and broadcasts
          // ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            // playlist stays null here, and the !cancelled guard on the last branch below keeps
            // this path from also reporting ERROR_EXPANDING.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, oldPlaylist.id);
          } else {
            final Resources res = getResources();
            if (res != null) {
              // Stored in the field before building so a cancel arriving mid-build can reach it
              // through onStartCommand or onDestroy.
              expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
              if (expander != null) {
                String[] files = res.getStringArray(filesResID);
                String[] titles = res.getStringArray(titlesResID);
                String[] descriptions = res.getStringArray(descriptionsResID);
                String[] trackTypes = res.getStringArray(trackTypesResID);
                // The id and title go to the constructor; these copies keep the old playlist's
                // remaining metadata on the expanded one.
                expander.author = oldPlaylist.author;
                expander.version = oldPlaylist.version;
                expander.description = oldPlaylist.description;
                expander.artwork = oldPlaylist.artwork;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Cancellation is checked first, so a playlist finished while a cancel arrived is
          // discarded.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, which also becomes current in
            // broadcastPlaylistExpanded.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(playlist);

            // Saving runs after the expanded broadcast, so receivers see EXPANDED before the
            // status moves to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or a null or empty filename makes savePlaylist report
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns null when the load is cancelled, failed, stale or hits an IO error. A failed load
   * sets ERROR_LOADING; a cancelled one leaves the status to the caller.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // Assigned to the field before loading so a cancel intent can mark it cancelled while load
    // runs.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      PlaylistStatus loadError;
      try {
        // The time is taken before loading; with a one-day limit and a timestamp two days old, age
        // is 172,800,000 > 86,400,000, so the status becomes STALE and null is returned. A
        // negative age, from a timestamp in the future, is also stale; a limit of 0 skips the
        // check.
        long loadTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = loadTime - loader.timestamp;
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent broadcasts the load.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // The catch blocks fall through to set their error status, and playlist is still null
        // there.
        return playlist;
      } catch (FileNotFoundException ex) {
        // Caught before IOException, which it extends, so a missing file gets its own NOT_FOUND
        // status.
        loadError = PlaylistStatus.NOT_FOUND;
      } catch (IOException ex) {
        ex.printStackTrace();
        loadError = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(loadError);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Reusing the loader field means onDestroy sees this saving loader; its SAVING check there
      // leaves a running save alone.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }
    // Reached on null or empty input and on an IO failure; a null filename is simply left out of
    // the error broadcast.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null && settings.contains(STATUS_KEY)) {
      // Stored values come only from saveStatus, which writes value.name(), so valueOf can read
      // them back.
      status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
            PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  private void setStatus(PlaylistStatus status) {
    // The field feeds the broadcasts, and the persisted copy feeds the static is* helpers used
    // from other components.
    this.status = status;
    saveStatus(STATUS_KEY, status);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences settings = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread; its boolean result is ignored.
        editor.commit();
      }
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses manager, which the framework makes ready before any intent
    // reaches onHandleIntent.
    manager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          // The loader is cancelled by setting its state directly, while the expander exposes
          // cancel().
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The cancel intent is still passed to super below and later reaches the empty cancel
        // branch in onHandleIntent.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A pending or running loader is cancelled unless a save is in progress, so a destroy does not
    // cut off a write.
    if (status != PlaylistStatus.SAVING && loader != null) {
      if (loader.isPending() || loader.isRunning()) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  private void broadcastError(String filename, String playlistID) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra reports which operation failed or was cancelled, such as CANCELLED_LOADING
    // or ERROR_SAVING.
    intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistID != null) {
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
    }
    manager.sendBroadcast(intent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist changes here, just before receivers learn of the new id.
      setCurrentPlaylist(playlist);
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
      manager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
      manager.sendBroadcast(intent);
    }
  }

  /**
   * Callers reach this only with a non-empty filename; the status extra separates stale, missing
   * and failed loads.
   */
  private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_STATUS, status.name());
      intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_FILENAME, filename);
      manager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Unlike the error broadcast, this one carries no status extra; receivers can call readStatus,
    // which then returns SAVED.
    intent.putExtra(Audioplayer_1596204262_ed26a21e01_PlaylistManager.EXTRA_FILENAME, filename);
    manager.sendBroadcast(intent);
  }

}
