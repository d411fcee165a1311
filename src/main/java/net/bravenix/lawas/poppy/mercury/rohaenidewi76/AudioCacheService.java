/*
 * Runs an Android service that keeps a map of cached audio items keyed by URI, one map per named
 * cache file, and drives separate loader, saver, updater and downloader services. Callers pick a
 * file with setCurrentFile or the LOAD_CACHE action, ask for downloads with startDownload, and get
 * status, downloaded, deleted, loaded, saved and error broadcasts back over LocalBroadcastManager.
 * Inner receivers handle the helper services' broadcasts, update item states in the current map,
 * and count active downloads so the foreground notification stops when the last one ends. Maps sit
 * in a static filename-to-map registry, and startSaver registers a map there before it passes only
 * the filename to the saver. Each status change stamps lastChangeTime, so a save runs only when
 * something changed after the last confirmed save began.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import net.bravenix.lawas.poppy.mercury.rohaenidewi76.AudioCacheApi.AudioCacheStatusListener;
import net.bravenix.lawas.poppy.mercury.rohaenidewi76.AudioCacheMap.AudioCacheDeleteListener;
import net.bravenix.lawas.poppy.mercury.rohaenidewi76.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused", "FieldCanBeLocal"})
public class AudioCacheService extends Service implements AudioCacheApi
{
	// Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are recognised there
	// but do nothing beyond starting the service.
	final static String ACTION_START = "net.bravenix.lawas.poppy.mercury.player.AudioCache.action.START";
	final static String ACTION_SAVE_CACHE = "net.bravenix.lawas.poppy.mercury.player.AudioCache.action.SAVE_CACHE";
	final static String ACTION_LOAD_CACHE = "net.bravenix.lawas.poppy.mercury.player.AudioCache.action.LOAD_CACHE";
	final static String ACTION_SET_ITEM = "net.bravenix.lawas.poppy.mercury.player.AudioCache.action.SET_ITEM";
	final static String ACTION_DOWNLOAD = "net.bravenix.lawas.poppy.mercury.player.AudioCache.action.DOWNLOAD";
	final static String ACTION_DELETE = "net.bravenix.lawas.poppy.mercury.player.AudioCache.action.DELETE";
	// Sent by statusChangeListener for every item state change, carrying the state name and the
	// item key.
	final static String ACTION_STATUS_CHANGE = "net.bravenix.lawas.poppy.mercury.player.AudioCache.broadcast.STATUS_CHANGE";
	// Extra keys used both in intents this service sends to the helper services and in the
	// broadcasts it receives back from them.
	final static String EXTRA_FILENAME = "net.bravenix.lawas.poppy.mercury.player.extra.FILENAME";
	final static String EXTRA_FROM_URI = "net.bravenix.lawas.poppy.mercury.player.extra.FROM_URI";
	final static String EXTRA_TO_PATH = "net.bravenix.lawas.poppy.mercury.player.extra.TO_PATH";
	final static String EXTRA_ONLY_IF_CHANGED = "net.bravenix.lawas.poppy.mercury.player.extra.ONLY_IF_CHANGED";
	final static String EXTRA_STATUS = "net.bravenix.lawas.poppy.mercury.player.extra.STATUS";
	final static String EXTRA_FILE = "net.bravenix.lawas.poppy.mercury.player.extra.FILE";
	final static String EXTRA_ERROR_MESSAGE = "net.bravenix.lawas.poppy.mercury.player.extra.ERROR_MESSAGE";
	final static String EXTRA_AUTOPLAY = "net.bravenix.lawas.poppy.mercury.player.extra.AUTOPLAY";
	final static String EXTRA_AUTOPLAY_INTENT = "net.bravenix.lawas.poppy.mercury.player.extra.AUTOPLAY_INTENT";

	final static String EXTRA_TIMESTAMP = "net.bravenix.lawas.poppy.mercury.player.extra.TIMESTAMP";
	final static String EXTRA_OVERWRITE = "net.bravenix.lawas.poppy.mercury.player.extra.OVERWRITE";
	final static String EXTRA_ACCEPT_HEADER = "net.bravenix.lawas.poppy.mercury.player.extra.ACCEPT_HEADER";
	final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.bravenix.lawas.poppy.mercury.player.extra.UNACCEPTABLE_MIME_TYPES";
	final static String EXTRA_AUDIO_CACHE_FILENAME = "net.bravenix.lawas.poppy.mercury.player.extra.AUDIO_CACHE_FILENAME";
	final static String EXTRA_KEY = "net.bravenix.lawas.poppy.mercury.player.extra.KEY";
	final static String EXTRA_PATH = "net.bravenix.lawas.poppy.mercury.player.extra.PATH";
	final static String EXTRA_MERGE_AND_DELETE = "net.bravenix.lawas.poppy.mercury.player.extra.MERGE_AND_DELETE";
	final static String EXTRA_PROGRESS_BYTES = "net.bravenix.lawas.poppy.mercury.player.extra.PROGRESS_BYTES";
	final static String EXTRA_TOTAL_BYTES = "net.bravenix.lawas.poppy.mercury.player.extra.TOTAL_BYTES";

	// The CANCEL and SET_DOWNLOADED actions are sent to FileDownloader and AudioCacheUpdater; the
	// other actions here are broadcasts from the helper services that onCreate registers receivers
	// for.
	final static String ACTION_DOWNLOADER_CANCEL = "net.bravenix.lawas.poppy.mercury.player.FileDownloader.action.CANCEL";
	final static String ACTION_DOWNLOADER_DOWNLOADED = "net.bravenix.lawas.poppy.mercury.player.FileDownloader.broadcast.DOWNLOADED";
	final static String ACTION_DOWNLOADER_DOWNLOADING = "net.bravenix.lawas.poppy.mercury.player.FileDownloader.broadcast.DOWNLOADING";
	final static String ACTION_DOWNLOADER_PROGRESS = "net.bravenix.lawas.poppy.mercury.player.FileDownloader.broadcast.PROGRESS";
	final static String ACTION_DOWNLOADER_CANCELLED = "net.bravenix.lawas.poppy.mercury.player.FileDownloader.broadcast.CANCELLED";
	final static String ACTION_DOWNLOADER_ERROR = "net.bravenix.lawas.poppy.mercury.player.FileDownloader.broadcast.ERROR";
	final static String ACTION_SAVER_SAVED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheSaver.broadcast.SAVED";
	final static String ACTION_SAVER_CANCELLED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheSaver.broadcast.CANCELLED";
	final static String ACTION_SAVER_ERROR = "net.bravenix.lawas.poppy.mercury.player.AudioCacheSaver.broadcast.ERROR";
	final static String ACTION_LOADER_LOADED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheLoader.broadcast.LOADED";
	final static String ACTION_LOADER_FILE_NOT_FOUND = "net.bravenix.lawas.poppy.mercury.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	final static String ACTION_LOADER_CANCELLED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheLoader.broadcast.CANCELLED";
	final static String ACTION_LOADER_ERROR = "net.bravenix.lawas.poppy.mercury.player.AudioCacheLoader.broadcast.ERROR";
	final static String ACTION_UPDATER_SET_DOWNLOADED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheUpdater.action.SET_DOWNLOADED";
	final static String ACTION_UPDATER_SAVED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheUpdater.broadcast.SAVED";
	final static String ACTION_UPDATER_CANCELLED = "net.bravenix.lawas.poppy.mercury.player.AudioCacheUpdater.broadcast.CANCELLED";
	final static String ACTION_UPDATER_ERROR = "net.bravenix.lawas.poppy.mercury.player.AudioCacheUpdater.broadcast.ERROR";

	// Notification channel created in onCreate on API 26 and up and used by the shared download
	// notification builder.
	static final String CHANNEL_ID = "audio_cache";
	// SharedPreferences file that holds the not-found flags written by markNotFound and read by
	// mergeAndDelete.
	static final String PREF_NAME = "AudioCacheService";
	// Prefix for broadcasts this service sends to its own clients, such as LOADED, SAVED,
	// DOWNLOADED, DELETED and CANCELLED.
	final static String BROADCAST_PREFIX = "net.bravenix.lawas.poppy.mercury.player.AudioCache.broadcast.";
	final static String ACTION_BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Initial capacity passed to each AudioCacheMap this service creates.
	private final static int DEF_CAPACITY = 1024;

	// A file named x is flagged under the preference key notfound_x, and mergeAndDelete skips any
	// file flagged this way.
	private final static String PREFIX_NOT_FOUND = "notfound_";

	static int defaultCapacity()
	{
		return DEF_CAPACITY;
	}

	// Millisecond timestamps. The cache counts as changed while the last status change is newer
	// than the start of the last confirmed save.
	private long lastChangeTime;
	// Set to saveStartTime only when the saver confirms the save in progress, so a failed or
	// cancelled save leaves the cache marked changed.
	private long lastSaveTime;
	// Taken by startSaver when a save is launched.
	private long saveStartTime;
	// Name of the cache file whose map is cacheMap; set by selectFile and empty until a file is
	// selected.
	private String currentFileName = "";
	// A file waiting to be loaded; the saver receiver loads it once the running save ends, and
	// loadFile or a matching LOADED broadcast clears it.
	private String pendingFileName = "";
	// Name of the save in progress, or empty; startSaver will not start a second save of the same
	// name, and saver broadcasts for other names are ignored.
	private String savingFilename;
	// Name of the load in progress, or empty; loadFile skips this name and loader broadcasts are
	// matched against it.
	private String loadingFilename;
	// URIs with a download under way; created lazily and set back to null when emptied, so null
	// means none.
	private Set<String> downloadingUris;
	// Static, so the registry outlives any one service instance; it is created on the first
	// putCacheMap call.
	private static Map<String, AudioCacheMap> cacheMaps;
	// Created lazily by getNotificationBuilder and reused for every progress update.
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	// Raised once per download started in startDownload and lowered when a tracked download ends.
	// It is clamped at zero, and reaching zero stops the foreground state.
	private int activeDownloads;
	// Optional listener that statusChangeListener notifies after it has broadcast a change.
	private AudioCacheStatusListener statusListener;

	// False for a null URI or when nothing is tracked; otherwise true only for URIs added by
	// addDownloading and not yet removed.
	final boolean isDownloading(String uri)
	{
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	// Every call counts one more active download, then enters the foreground with the shared
	// notification id, which later progress updates replace through notify.
	private void startForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	// Gets the results of map-driven deletes: success becomes a DELETED broadcast with the key and
	// path, failure an error broadcast with a formatted message. Each map that becomes current is
	// given this listener.
	private AudioCacheDeleteListener deleteListener = new AudioCacheDeleteListener()
	{
		@Override
		public void onDeleted(String key, String path, boolean success)
		{
			if (success)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
		}
	};
	// The map for currentFileName; replaced when another file is selected or merged and set to
	// null in onDestroy, which is why the API methods check it for null first.
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
	// Assigned in onCreate; every broadcast helper and receiver registration depends on it.
	LocalBroadcastManager broadcastManager;
	// Each receiver is registered in onCreate only while null, and unregistered and nulled in
	// onDestroy.
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Stores a map with the given filename.
	 *
	 * @param filename the audio cache filename
	 * @param map      the map to store
	 */
	public static void putCacheMap(String filename, AudioCacheMap map)
	{
		// Null or empty names are ignored; a null map removes the entry, since ConcurrentHashMap
		// rejects null values.
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}

	/**
	 * Gets a map with the given filename
	 *
	 * @param filename the audio cache filename
	 * @return the map
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		// Null for an empty name, before any map was stored, or for an unknown name.
		AudioCacheMap map;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			map = cacheMaps.get(filename);
		else
			map = null;
		return map;
	}

	// Tells clients a map is ready; sent after a plain load of the current file and after a
	// merge-and-delete load.
	final void broadcastLoaded(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Sent for both a cancelled load and a cancelled save of filename.
	final void broadcastCancelled(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Error broadcast naming the file or key that failed, together with a readable message.
	final void broadcastErrorMessage(String file, String message)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastIntent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Same action as broadcastErrorMessage but with an empty file and no message extra, for
	// failures with no detail to report.
	final void broadcastError()
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Sent instead of starting a download when the cached file for the URI already exists on disk.
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// fromUri carries the cache key and toPath the path of the deleted file.
	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// fromUri carries the cache key and toPath the path the download was written to.
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Flags a file name so later mergeAndDelete calls skip it; apply writes the flag in the
	// background. Null or empty names are ignored.
	private static void markNotFound(Context context, String fileNameToMerge)
	{
		if (fileNameToMerge != null && fileNameToMerge.length() > 0)
		{
			final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putBoolean(PREFIX_NOT_FOUND + fileNameToMerge, true);
					edit.apply();
				}
			}
		}
	}

	// Starts AudioCacheLoader unless this name is already loading; the loader answers through
	// AudioCacheLoaderReceiver, which compares its filename with loadingFilename. Starting a load
	// also drops a matching pending file so it is not loaded twice.
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Recorded before startService so that a repeat call for the same name is ignored
			// until the loader reports back.
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFileName))
				pendingFileName = "";
		}
	}

	// Registers the map under filename, records the save start time that hasChanged compares
	// against, and starts the saver as a foreground service. An empty name, a null map or a save
	// of a name already being saved starts nothing.
	private void startSaver(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null
				&& !filename.equals(savingFilename))
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(filename, map);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			// Stamped at the start, not at completion, so a change made while the save runs still
			// counts. Example: save starts at 500 ms, a change at 700 ms, saved at 900 ms gives
			// lastSaveTime 500, below 700, so hasChanged stays true.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	// With no registered map for filename, a fresh empty map becomes current, is registered and is
	// loaded from disk; the loader's LOADED broadcast later comes back here with mergeCurrent
	// true. With a registered map, that map gets this service's listeners, takes in the current
	// map's entries when mergeCurrent is set, and becomes current.
	private void selectFile(String filename, boolean mergeCurrent)
	{
		final AudioCacheMap map = getCacheMap(filename);
		if (map == null)
		{
			// Only the delete listener goes through the constructor, so the status listener is
			// attached separately.
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
			cacheMap.statusListener = statusChangeListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else
		{
			map.deleteListener = deleteListener;
			map.statusListener = statusChangeListener;
			// Skipped when both are the same object, since a map would otherwise merge into
			// itself.
			if (mergeCurrent && cacheMap != null && map != cacheMap)
				map.merge(cacheMap);
			cacheMap = map;
		}
		// Set in both branches, so the name always matches the map now held in cacheMap.
		currentFileName = filename;
	}

	private boolean hasChanged()
	{
		// Example: a change at 1000 ms and a confirmed save started at 900 ms gives true; one
		// started at 1200 ms gives false.
		return lastChangeTime > lastSaveTime;
	}

	// Called when the last active download ends and in onDestroy, so unchanged maps are not
	// rewritten.
	private void saveIfChanged()
	{
		if (hasChanged())
		{
			startSaver(currentFileName, cacheMap);
		}
	}

	// Saves the current map under filename without checking for changes, even when filename is not
	// the current file.
	private void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	// The set is created on first use; adding a URI that is already present changes nothing.
	private void addDownloading(String uri)
	{
		if (downloadingUris == null)
			downloadingUris = new ArraySet<>();
		downloadingUris.add(uri);
	}

	// Built once on the audio_cache channel as an ongoing notification that alerts only once;
	// callers change only its text and progress.
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					CHANNEL_ID)
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		return notificationBuilder;
	}

	// Attached to every map that becomes current: stamps lastChangeTime so the next save check
	// sees a change, broadcasts the state name with the key, then notifies statusListener when one
	// is set.
	private AudioCacheStatusListener statusChangeListener = new AudioCacheStatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItemState state)
		{
			lastChangeTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction(ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	};

	// Creates a low-importance channel hidden on the lock screen on API 26 and up, makes sure a
	// usable current map has the status listener attached, and registers the four receivers.
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A fresh map replaces a missing one or the shared AudioCacheMap.EMPTY, so listeners are
		// never attached to EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
		cacheMap.statusListener = statusChangeListener;
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_DOWNLOADER_DOWNLOADED);
			filter.addAction(ACTION_DOWNLOADER_DOWNLOADING);
			filter.addAction(ACTION_DOWNLOADER_PROGRESS);
			filter.addAction(ACTION_DOWNLOADER_CANCELLED);
			filter.addAction(ACTION_DOWNLOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_SAVER_SAVED);
			filter.addAction(ACTION_SAVER_CANCELLED);
			filter.addAction(ACTION_SAVER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			// Reset when the receiver is registered, so no save looks as if it is running.
			savingFilename = "";
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_LOADER_LOADED);
			filter.addAction(ACTION_LOADER_FILE_NOT_FOUND);
			filter.addAction(ACTION_LOADER_CANCELLED);
			filter.addAction(ACTION_LOADER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			// Reset when the receiver is registered, so the first loadFile call is not skipped.
			loadingFilename = "";
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_UPDATER_SAVED);
			filter.addAction(ACTION_UPDATER_CANCELLED);
			filter.addAction(ACTION_UPDATER_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	// Returning true asks the system to call onRebind when clients bind again.
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this service instance.
		return new ServiceBinder<>(this);
	}

	// Dispatches on the action: SAVE_CACHE and LOAD_CACHE fall back to the current file when no
	// name is given, while DOWNLOAD and DELETE act on EXTRA_FROM_URI. START_NOT_STICKY means the
	// system does not recreate the service after killing it.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (!action.equals(ACTION_START))
		{
			String key;
			if (action.equals(ACTION_SAVE_CACHE))
			{
				// Example: SAVE_CACHE with no filename while a.cache is current saves a.cache;
				// with neither set, key stays null or empty and startSaver ignores it.
				key = intent.getStringExtra(EXTRA_FILENAME);
				if ((key == null || key.length() == 0)
						&& currentFileName != null && currentFileName.length() > 0)
					key = currentFileName;
				// With ONLY_IF_CHANGED set, nothing is saved unless a status change is newer than
				// the start of the last confirmed save.
				if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged())
					saveCache(key);
			}
			else if (action.equals(ACTION_LOAD_CACHE))
			{
				key = intent.getStringExtra(EXTRA_FILENAME);
				if ((key == null || key.length() == 0)
						&& currentFileName != null && currentFileName.length() > 0)
					key = currentFileName;
				// loadFile ignores an empty name and a name that is already loading.
				loadFile(key);
			}
			else if (!action.equals(ACTION_SET_ITEM))
			{
				if (action.equals(ACTION_DOWNLOAD))
				{
					final String fromUri =
							intent.getStringExtra(EXTRA_FROM_URI);
					final boolean overwrite =
							intent.getBooleanExtra(EXTRA_OVERWRITE, false);
					final boolean autoPlay =
							intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					final PendingIntent autoPlayIntent =
							intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					// The boolean result is dropped here; clients learn the outcome only through
					// broadcasts.
					startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
				}
				else if (action.equals(ACTION_DELETE))
				{
					final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
					// The boolean result is dropped; completion arrives as a DELETED or error
					// broadcast.
					deleteCacheFile(fromUri);
				}
			}
		}
		return START_NOT_STICKY;
	}

	// Receivers are removed first, so no helper broadcast can reach the map during teardown. A
	// last save then runs if needed, and the listeners are detached because the map stays in the
	// static registry after this instance is gone.
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// savingFilename was cleared above, so this save is not blocked by a save that was still
		// running.
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	// Handles AudioCacheSaver results and ignores any whose filename is not the save in progress.
	// Every outcome clears savingFilename so the file can be saved again, then loads a pending
	// file if one waits; only success moves lastSaveTime and broadcasts SAVED.
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final AudioCacheService service = AudioCacheService.this;
			final String action = intent.getAction();
			if (ACTION_SAVER_SAVED.equals(action))
			{
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// The save counts from its start, so changes made while it ran are saved again.
					service.lastSaveTime = saveStartTime;
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if (ACTION_SAVER_CANCELLED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// A cancelled save leaves lastSaveTime unchanged, so the changes remain due
					// for the next save.
					service.broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if (ACTION_SAVER_ERROR.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					// As with cancellation, lastSaveTime stays put, so hasChanged still reports
					// the unsaved changes.
					service.broadcastError();
					savingFilename = "";
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	// Handles FileDownloader broadcasts that name the current cache file or whose URI is an item
	// of the current map; DOWNLOADED also passes downloads for other files to AudioCacheUpdater.
	// Each end of a counted download lowers activeDownloads, and the last one saves if changed and
	// leaves the foreground.
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@SuppressWarnings({"WeakerAccess", "unused"})
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final AudioCacheService service = AudioCacheService.this;
			final String action = intent.getAction();
			final String extraFilename =
					intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// A missing filename extra counts as not current, so those broadcasts are handled only
			// when hasItem finds the URI.
			final boolean currentFile = extraFilename != null && extraFilename.equals(currentFileName);
			if (ACTION_DOWNLOADER_DOWNLOADING.equals(action))
			{
				final String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// Marks the item DOWNLOADING and tracks it, so later end broadcasts for it
					// lower the count.
					if (currentFile || cacheMap.hasItem(fromUri))
					{
						final String toPath =
								intent.getStringExtra(EXTRA_TO_PATH);
						service.cacheMap.setState(fromUri,
								CacheItemState.DOWNLOADING);
						addDownloading(fromUri);
						service.broadcastManager.sendBroadcast(
								new Intent()
										.setAction(BROADCAST_PREFIX + "DOWNLOADING")
										.addCategory(Intent.CATEGORY_DEFAULT)
										.putExtra(EXTRA_FROM_URI, fromUri)
										.putExtra(EXTRA_TO_PATH, toPath)
						);
					}
				}
			}
			if (ACTION_DOWNLOADER_DOWNLOADED.equals(action))
			{
				final String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentFile || cacheMap.hasItem(fromUri))
					{
						final String toPath =
								intent.getStringExtra(EXTRA_TO_PATH);
						// Completion is set before the state change, so the DOWNLOADED status is
						// raised on an item already flagged complete.
						service.cacheMap.setComplete(fromUri, true);
						service.cacheMap.setState(fromUri, CacheItemState.DOWNLOADED);
						// A cancelled PendingIntent throws CanceledException, which is swallowed,
						// so autoplay is skipped without failing the rest of the handling.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
						{
							final PendingIntent autoPlayIntent =
									intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoPlayIntent != null)
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException ignore){}
						}
						// Worked out before the URI leaves downloadingUris, because isDownloading
						// would be false afterwards; a download for the current file counts even
						// if it was not tracked.
						boolean decreaseDownloadCount = currentFile || isDownloading(fromUri);
						if (downloadingUris != null)
						{
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						service.broadcastDownloaded(fromUri, toPath);
						// Example: two downloads running gives activeDownloads 2; the first
						// DOWNLOADED lowers it to 1 and keeps the foreground, the second reaches
						// 0, saves if changed and stops it.
						if (decreaseDownloadCount && --activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					if (!currentFile)
					{
						// the download belongs to another cache file: let the updater record it there
						final String toPath =
								intent.getStringExtra(EXTRA_TO_PATH);
						// File name, URI and path must all be non-empty; the incoming extras are
						// copied first, then the file name, key and path are set under the
						// updater's own keys.
						if (extraFilename != null && extraFilename.length() > 0
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0)
						{
							final Intent updateIntent =
									new Intent(ACTION_UPDATER_SET_DOWNLOADED, null,
											getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
									extraFilename);
							updateIntent.putExtra(EXTRA_KEY, fromUri);
							updateIntent.putExtra(EXTRA_PATH, toPath);
							// Started as a foreground service; its result comes back as UPDATER_*
							// broadcasts to AudioCacheUpdaterReceiver.
							ContextCompat.startForegroundService(service, updateIntent);
						}
					}
				}
			}
			else if (ACTION_DOWNLOADER_PROGRESS.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentFile || cacheMap.hasItem(fromUri))
					{
						// Progress only updates the notification; the map and the download count
						// are left as they are.
						final long progress =
								intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
						final long totalBytes =
								intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
						final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						String filename = "";
						if (toPath != null)
						{
							filename = toPath;
							// Keeps only the last path segment for display and looks for a
							// backslash only when there is no slash. Example: /data/x/song.mp3
							// shows song.mp3.
							int n = filename.lastIndexOf('/');
							if (n < 0)
								n = filename.lastIndexOf('\\');
							if (n >= 0)
								filename = filename.substring(n + 1);
						}
						// Reuses the single builder and notification id, so the foreground
						// notification is replaced in place rather than a new one being posted.
						final NotificationCompat.Builder builder =
								service.getNotificationBuilder()
										.setContentText(filename)
										.setProgress((int) totalBytes, (int) progress, false);
						final Notification notification = builder.build();
						notificationManager.notify(R.id.audio_download_notification,
								notification);
					}
				}
			}
			else if (ACTION_DOWNLOADER_CANCELLED.equals(action))
			{
				final String fromUri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentFile || cacheMap.hasItem(fromUri))
					{
						service.cacheMap.setState(fromUri,
								CacheItemState.CANCELLED);
						// Only a current-file or tracked download lowers the count; a cancel for
						// an untracked map item changes only its state.
						boolean decreaseDownloadCount = currentFile || isDownloading(fromUri);
						if (decreaseDownloadCount)
						{
							if (downloadingUris != null)
							{
								downloadingUris.remove(fromUri);
								if (downloadingUris.isEmpty())
									downloadingUris = null;
							}
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if (ACTION_DOWNLOADER_ERROR.equals(action))
			{
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentFile || cacheMap.hasItem(fromUri))
					{
						service.cacheMap.setState(fromUri, CacheItemState.ERROR);
						final String message =
								intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// Falls back to a bare error broadcast when the failure came with no
						// message.
						if (message != null && message.length() > 0)
							service.broadcastErrorMessage(fromUri, message);
						else
							broadcastError();
						// Same counting rule as for cancellation: untracked items of another file
						// only get the ERROR state.
						boolean decreaseDownloadCount = currentFile || isDownloading(fromUri);
						if (decreaseDownloadCount)
						{
							if (downloadingUris != null)
							{
								downloadingUris.remove(fromUri);
								if (downloadingUris.isEmpty())
									downloadingUris = null;
							}
							if (--activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	// Handles AudioCacheLoader results in two modes. A plain load is accepted only for the current
	// file and made current through selectFile; a merge-and-delete load adopts the loaded map as
	// current with the current entries merged in, deletes the source file and flags it not found.
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final AudioCacheService service = AudioCacheService.this;
			final String action = intent.getAction();
			if (ACTION_LOADER_LOADED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						// A merge of the current file into itself is ignored.
						if (!filename.equals(currentFileName))
						{
							final AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusChangeListener;
								if (map != cacheMap && cacheMap != null)
									map.merge(cacheMap);
								cacheMap = map;
								// The merged map is registered under the current file's name, and
								// the merged file's own registry entry is dropped below.
								putCacheMap(currentFileName, cacheMap);
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								// The delete result is not used; the name is flagged not found
								// either way, so mergeAndDelete will not start this merge again.
								if (file.exists())
									new AudioCacheDeleteTask(new AudioCacheDeleteTask.DeleteCallback()
									{
										@Override
										public void onComplete(boolean success)
										{
										}
									}).execute(path);
								markNotFound(service, filename);
								if (cacheMaps != null)
									cacheMaps.remove(filename);
								// Stamping a change makes the next save check write out the merged
								// map.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
					}
					else
					{
						// A plain load for a file that is no longer current is dropped.
						if (filename.equals(currentFileName))
						{
							// With mergeCurrent true, a loaded map that differs from cacheMap
							// takes in cacheMap's entries before it becomes current.
							selectFile(filename, true);
							if (filename.equals(pendingFileName))
								pendingFileName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else if (ACTION_LOADER_CANCELLED.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if (ACTION_LOADER_FILE_NOT_FOUND.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// In merge mode a missing file is only flagged so later merges skip it; no error
				// is broadcast.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
				{
					markNotFound(service, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					service.broadcastError();
					loadingFilename = "";
				}
			}
			else if (ACTION_LOADER_ERROR.equals(action))
			{
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors in merge mode are dropped without a broadcast or any change to
				// loadingFilename.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
			}
		}
	}

	// Handles AudioCacheUpdater results for downloads recorded into another cache file. Success
	// fires autoplay and broadcasts DOWNLOADED whether or not the key was tracked; any outcome for
	// a tracked key removes it and lowers activeDownloads in the same way as
	// FileDownloaderReceiver.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final AudioCacheService service = AudioCacheService.this;
			final String action = intent.getAction();
			if (ACTION_UPDATER_SAVED.equals(action))
			{
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					final String toPath =
							intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
					{
						final PendingIntent autoPlayIntent =
								intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoPlayIntent != null)
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException ignore){}
					}
					// Only a tracked key lowers activeDownloads, so an untracked key cannot push
					// the count below the number of running downloads.
					if (isDownloading(key))
					{
						if (downloadingUris != null)
						{
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						service.broadcastDownloaded(key, toPath);
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						service.broadcastDownloaded(key, toPath);
				}
			}
			else if (ACTION_UPDATER_CANCELLED.equals(action))
			{
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isDownloading(key))
					{
						if (downloadingUris != null)
						{
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if (ACTION_UPDATER_ERROR.equals(action))
			{
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					if (isDownloading(key))
					{
						if (downloadingUris != null)
						{
							downloadingUris.remove(key);
							if (downloadingUris.isEmpty())
								downloadingUris = null;
						}
						if (--activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	// Starts a merge-and-delete load of another cache file unless it was flagged not found or is
	// the current file; AudioCacheLoaderReceiver does the merge when the result arrives. The
	// argument must not be null.
	@Override
	public final void mergeAndDelete(String filenameToMerge)
	{
		if (filenameToMerge.length() > 0)
		{
			boolean notFound = false;
			final SharedPreferences prefs = getSharedPreferences(PREF_NAME,
					Context.MODE_PRIVATE);
			if (prefs != null)
				notFound = prefs.getBoolean(PREFIX_NOT_FOUND + filenameToMerge, false);
			if (!notFound && !filenameToMerge.equals(currentFileName))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filenameToMerge);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	// Switches the current file. When another file was current, its map is registered and saved
	// under that name and not merged into the next; when none was, the unnamed current map is
	// merged so its items carry over. Selecting the current file again does nothing, and filename
	// must not be null.
	@Override
	public final void setCurrentFile(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentFileName))
					return;
				// Example: the first call with a.cache after startup merges the startup map into
				// a.cache; a later switch to b.cache saves a.cache and selects b.cache without
				// merging.
				boolean merge;
				if (currentFileName == null || currentFileName.length() <= 0)
					merge = true;
				else
				{
					putCacheMap(currentFileName, cacheMap);
					saveCache(currentFileName);
					merge = false;
				}
				selectFile(filename, merge);
			}
			else
				selectFile(filename, false);
		}
	}

	// A plain download: no overwrite, no autoplay and no autoplay intent.
	@Override
	public final boolean download(String uri)
	{
		return startDownload(uri, false, false, null);
	}

	// Only queued or downloading items are cancelled; the downloader answers with
	// DOWNLOADER_CANCELLED, which sets the state and lowers the count.
	@Override
	public final void cancelDownload(String uri)
	{
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			final CacheItemState state = cacheMap.getState(uri);
			if (state == CacheItemState.QUEUED || state == CacheItemState.DOWNLOADING)
			{
				final Intent intent = new Intent(ACTION_DOWNLOADER_CANCEL, null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	// Returns true when the URI is already downloading, already cached on disk, or a download was
	// started; false with no map, an empty URI, or no network available.
	@Override
	public final boolean startDownload(String uri, boolean overWrite, boolean autoPlay,
							  PendingIntent autoPlayIntent)
	{
		// Checked first, so a repeat request neither restarts the download nor raises
		// activeDownloads.
		if (isDownloading(uri))
			return true;
		if (cacheMap != null
				&& uri != null && uri.length() > 0)
		{
			if (!overWrite && cacheMap.isCached(uri))
			{
				final String complete = cacheMap.getFilePath(uri);
				final File file = new File(complete);
				// A cached entry whose file is gone falls through to a fresh download; an existing
				// one is set READY and ALREADY_IN_CACHE is broadcast.
				if (file.exists())
				{
					cacheMap.setState(uri, CacheItemState.READY);
					broadcastAlreadyInCache(uri, complete);
					return true;
				}
			}
			if (NetworkUtils.isAvailable())
			{
				// Only a download that starts raises activeDownloads and starts the foreground
				// notification, so each rise is lowered when that download ends.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				cacheMap.setState(uri, CacheItemState.QUEUED);
				// Makes sure the cache directory exists before a path inside it is generated and
				// handed to the downloader.
				new File(cacheMap.getDirectory()).mkdirs();
				final String path = cacheMap.generatePath(uri);
				cacheMap.setPath(uri, path);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				// The extra carries whatever getFilePath reports for the key after setPath, not
				// the generated path string itself.
				intent.putExtra(EXTRA_TO_PATH,
						cacheMap.getFilePath(uri));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
						currentFileName);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoPlayIntent != null)
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
				// Sent as false whatever overWrite was; overWrite only decides whether the
				// cached-file check above runs.
				intent.putExtra(EXTRA_OVERWRITE, false);
				final ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
						mimeTypes);
				startService(intent);
				// Tracked after the downloader starts, so a second call returns early and the end
				// of this download lowers activeDownloads.
				addDownloading(uri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getCacheDirectory()
	{
		// An empty string when there is no map.
		return cacheMap != null ? cacheMap.getDirectory() : "";
	}

	@Override
	public final boolean deleteCacheFile(final String uri)
	{
		// Returns true once a delete is under way or a missing file's entry is reset. The result
		// of the asynchronous delete arrives as a DELETED or error broadcast. Returns false with
		// no map, an empty URI, or an uncached item.
		if (cacheMap != null && uri != null && uri.length() > 0)
		{
			if (cacheMap.isCached(uri))
			{
				final String filename = cacheMap.getFilePath(uri);
				if (filename != null && filename.length() > 0)
				{
					// A missing file needs no delete task: the entry is reset to incomplete and
					// READY at once, and no broadcast is sent.
					if (new File(filename).exists())
						new AudioCacheDeleteTask(new AudioCacheDeleteTask.DeleteCallback()
						{
							@Override
							public void onComplete(boolean success)
							{
								if (success)
								{
									// The callback reads cacheMap when it runs, so the reset
									// applies to whichever map is current at that moment.
									cacheMap.setComplete(uri, false);
									cacheMap.setState(uri, CacheItemState.READY);
									broadcastDeleted(uri, filename);
								}
								else
									broadcastErrorMessage(uri,
											getString(R.string.unable_to_delete_file, filename));
							}
						}).execute(filename);
					else
					{
						cacheMap.setComplete(uri, false);
						cacheMap.setState(uri, CacheItemState.READY);
					}
				}
				// True even when the stored path is empty and nothing is deleted or reset.
				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(String key)
	{
		// Returns CacheItem.empty() rather than null when there is no map.
		return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final void setItemState(String uri, CacheItemState state)
	{
		// Does nothing when there is no map, as after onDestroy.
		if (cacheMap != null)
			cacheMap.setState(uri, state);
	}

	@Override
	public final void setItemComplete(String uri, boolean complete)
	{
		if (cacheMap != null)
			cacheMap.setComplete(uri, complete);
	}

	@Override
	public final boolean isCached(String key)
	{
		// False when there is no map.
		return cacheMap != null && cacheMap.isCached(key);
	}

	@Override
	public final String getFilePath(String key)
	{
		// An empty string when there is no map, so callers should test for emptiness rather than
		// null.
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getTempFilePath(String key)
	{
		// An empty string when there is no map.
		return cacheMap != null ? cacheMap.getTempFilePath(key) : "";
	}

	@Override
	public final boolean hasItem(String uri)
	{
		// False when there is no map.
		return cacheMap != null && cacheMap.hasItem(uri);
	}

	@Override
	public final void setProgressAndState(String key, int progress, CacheItemState state)
	{
		// Does nothing when there is no map.
		if (cacheMap != null)
			cacheMap.setProgressAndState(key, progress, state);
	}

	@Override
	public final void setProgress(String key, int progress)
	{
		// Does nothing when there is no map; the state is left as it was.
		if (cacheMap != null)
			cacheMap.setProgress(key, progress);
	}
}
