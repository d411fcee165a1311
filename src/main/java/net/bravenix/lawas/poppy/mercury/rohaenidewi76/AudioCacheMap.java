/*
 * Items sit in an access-ordered LinkedHashMap guarded by the instance lock, so each use moves a
 * key to the end. Trimming starts at the front when a new key takes the count past the capacity.
 * Setters go through obtain, so setting anything on an unknown key creates its item. read and
 * write turn the whole map into one JSON object with an items array.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import net.bravenix.lawas.poppy.mercury.rohaenidewi76.AudioCacheApi.AudioCacheStatusListener;
import net.bravenix.lawas.poppy.mercury.rohaenidewi76.CacheItem.CacheItemState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one audio cache file by key (a URI), least recently used first. Past its capacity
 * the least recently used item is dropped and its file deleted. Read from and written to the app's
 * private files as JSON.
 */
public class AudioCacheMap
{
	public interface AudioCacheDeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	// The downloader writes to the item's path plus this suffix, then moves the file to the path.
	static final String TEMP_SUFFIX = ".part";

	/**
	 * With capacity 0 every key obtained is dropped again at once, so setters on EMPTY change only
	 * a detached item and EMPTY stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	volatile AudioCacheStatusListener statusListener;
	volatile AudioCacheDeleteListener deleteListener;
	private final int capacity;
	/**
	 * Access order (the true argument) makes get and put count as uses, so iteration starts at the
	 * least recently used item.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, AudioCacheDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * Items go in with put, not obtain, so nothing is trimmed here even past the capacity, and the
	 * file's order becomes their recency order.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final InputStream in = context.openFileInput(filename);
		try
		{
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) >= 0)
				bytes.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}
		final JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
		for (int i = 0; i < array.length(); i++)
		{
			final JSONObject json = array.getJSONObject(i);
			final CacheItem item = new CacheItem(json.getString("key"));
			// Only key and state are required; a missing path, complete or progress reads as
			// empty, false or 0.
			item.path = json.optString("path", "");
			item.complete = json.optBoolean("complete");
			item.progress = json.optInt("progress");
			item.state = CacheItemState.valueOf(json.getString("state"));
			map.items.put(item.key, item);
		}
		return map;
	}

	/**
	 * Serializes a snapshot, so the lock is not held during the file write; MODE_PRIVATE replaces
	 * any earlier file rather than appending to it.
	 */
	void write(Context context, String filename) throws IOException, JSONException
	{
		final JSONArray array = new JSONArray();
		for (CacheItem item : snapshot())
			array.put(new JSONObject().put("key", item.key).put("path", item.path)
					.put("complete", item.complete).put("progress", item.progress)
					.put("state", item.state.name()));
		final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}

	private synchronized List<CacheItem> snapshot()
	{
		return new ArrayList<>(items.values());
	}

	// Gets the item, adding it when missing and dropping the least recently used items past the
	// capacity.
	private synchronized CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem(key);
			items.put(key, item);
			// The new key is last, so the oldest items go first: with capacity 2 holding A then B,
			// obtaining C removes A. With capacity 0 the new item goes too.
			final Iterator<CacheItem> eldest = items.values().iterator();
			while (items.size() > capacity && eldest.hasNext())
			{
				final CacheItem dropped = eldest.next();
				eldest.remove();
				if (dropped.path.length() > 0)
				{
					final File file = new File(dropped.path);
					final boolean success = !file.exists() || file.delete();
					final AudioCacheDeleteListener listener = deleteListener;
					// The listener runs while this map's lock is held, so it must not wait on a
					// thread that needs this map.
					if (listener != null)
						listener.onDeleted(dropped.key, dropped.path, success);
				}
			}
		}
		return item;
	}

	/** Takes the other map's items that this one lacks. */
	public void merge(AudioCacheMap other)
	{
		// The other map's snapshot is taken before this lock, so the two are never locked
		// together. Items this map already has keep their values. Each add goes through obtain, so
		// merging can push out this map's least recently used items.
		for (CacheItem item : other.snapshot())
			synchronized (this)
			{
				if (!items.containsKey(item.key))
				{
					final CacheItem copy = obtain(item.key);
					copy.path = item.path;
					copy.complete = item.complete;
					copy.progress = item.progress;
					copy.state = item.state;
				}
			}
	}

	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		// Never null: an unknown key gets a fresh item outside the map, so changing it changes
		// nothing in the cache.
		final CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItemState getState(String key)
	{
		return getItem(key).state;
	}

	public void setState(String key, CacheItemState state)
	{
		// Compares and sets under the lock but calls the listener after releasing it. Setting the
		// same state again sends no notice, and an unknown key gets an item created.
		final boolean changed;
		synchronized (this)
		{
			final CacheItem item = obtain(key);
			changed = item.state != state;
			item.state = state;
		}
		final AudioCacheStatusListener listener = statusListener;
		if (changed && listener != null)
			listener.onStatusChanged(key, state);
	}

	public synchronized void setComplete(String key, boolean complete)
	{
		obtain(key).complete = complete;
	}

	public synchronized boolean isCached(String key)
	{
		// True only for an item marked complete with a path; whether the file still exists is not
		// checked.
		final CacheItem item = items.get(key);
		return item != null && item.complete && item.path.length() > 0;
	}

	public String getFilePath(String key)
	{
		return getItem(key).path;
	}

	public String getTempFilePath(String key)
	{
		final String path = getFilePath(key);
		// Empty when the key has no path, so the suffix never stands alone; a path of /a/b.mp3
		// gives /a/b.mp3.part.
		return path.length() > 0 ? path + TEMP_SUFFIX : "";
	}

	public synchronized void setPath(String key, String path)
	{
		obtain(key).path = path;
	}

	/** A file in the cache directory named from the URI's last segment that does not exist yet. */
	public String generatePath(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = "audio";
		// A leading dot stays in the base, so .hidden has no extension. Nothing is created or
		// stored here: if b.mp3 and b-1.mp3 exist, the result is b-2.mp3.
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int n = 1; file.exists(); n++)
			file = new File(getDirectory(), base + "-" + n + extension);
		return file.getAbsolutePath();
	}

	/** The folder the audio files go to: the device's music folder. */
	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
				.getAbsolutePath();
	}

	public synchronized void setProgress(String key, int progress)
	{
		obtain(key).progress = progress;
	}

	public void setProgressAndState(String key, int progress, CacheItemState state)
	{
		// Progress is set first, so a status listener told of the new state already sees the new
		// progress; the two steps take the lock separately.
		setProgress(key, progress);
		setState(key, state);
	}
}
