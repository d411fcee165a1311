/*
 * Declares the calls a bound client makes on the audio cache: starting, cancelling and deleting
 * downloads, switching to or merging in a cache file, and reading or setting one item's state,
 * progress, completion and paths. Items are addressed by a key that some parameters call uri.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.PendingIntent;

import net.bravenix.lawas.poppy.mercury.rohaenidewi76.CacheItem.CacheItemState;

/**
 * What a client that binds to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi
{
	/**
	 * AudioCacheMap calls it only when setState really changes the state, and only after releasing
	 * the map's lock.
	 */
	interface AudioCacheStatusListener
	{
		void onStatusChanged(String key, CacheItemState state);
	}

	void mergeAndDelete(String filenameToMerge);

	void setCurrentFile(String filename);

	boolean download(String uri);

	void cancelDownload(String uri);

	boolean startDownload(String uri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

	String getCacheDirectory();

	boolean deleteCacheFile(String uri);

	CacheItem getCacheItem(String key);

	void setItemState(String uri, CacheItemState state);

	void setItemComplete(String uri, boolean complete);

	boolean isCached(String key);

	String getFilePath(String key);

	String getTempFilePath(String key);

	boolean hasItem(String uri);

	void setProgressAndState(String key, int progress, CacheItemState state);

	void setProgress(String key, int progress);
}
