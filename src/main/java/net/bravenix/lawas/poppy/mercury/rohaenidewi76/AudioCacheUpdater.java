/*
 * Acts only on ACTION_UPDATER_SET_DOWNLOADED. It prefers the map that AudioCacheService holds in
 * memory for the filename and otherwise reads the file. It starts a new map when the file does not
 * exist, then writes the whole map back.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import net.bravenix.lawas.poppy.mercury.rohaenidewi76.CacheItem.CacheItemState;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the audio cache file it belongs to when that file is not the
 * current one: the key gets its path, complete and DOWNLOADED, and the file is saved. Answers
 * SAVED with the request's extras, or ERROR with the key. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification,
				AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || !AudioCacheService.ACTION_UPDATER_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		// Starts as ERROR with only the key and becomes SAVED only once write returns, so a
		// failure at any step answers ERROR.
		final Intent answer = new Intent(AudioCacheService.ACTION_UPDATER_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_KEY, key);
		try
		{
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
				try
				{
					map = AudioCacheMap.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error: the item goes into a new map, and write then
					// creates the file.
					map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
				}
			map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			map.setComplete(key, true);
			// Set last, so a status listener sees the path and completion already in place.
			map.setState(key, CacheItemState.DOWNLOADED);
			map.write(this, filename);
			// putExtras copies all the request's extras onto the answer, filename, key and path
			// among them.
			answer.setAction(AudioCacheService.ACTION_UPDATER_SAVED).putExtras(intent);
		}
		catch (IOException | JSONException ignore)
		{
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}
