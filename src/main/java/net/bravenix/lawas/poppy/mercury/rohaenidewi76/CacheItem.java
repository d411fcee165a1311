/*
 * A mutable record whose fields other than key are public and written directly by AudioCacheMap.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

/**
 * One entry of an AudioCacheMap: the URI it is keyed by, the file it is downloaded to, whether
 * that file is complete, the download progress and the item's state.
 */
public class CacheItem
{
	public enum CacheItemState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public final String key;
	/**
	 * Starts empty, not null, so AudioCacheMap's length checks work on a fresh item.
	 */
	public String path = "";
	public boolean complete;
	public int progress;
	public CacheItemState state = CacheItemState.READY;

	public CacheItem(String key)
	{
		this.key = key;
	}

	/** An item for an unknown key: no path, not complete, READY. */
	public static CacheItem empty()
	{
		// A new instance on each call, so a change to one never reaches another.
		return new CacheItem("");
	}
}
