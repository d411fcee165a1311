/*
 * Each save request runs in turn on the IntentService's worker thread. It fetches the in-memory
 * map that AudioCacheService holds for the filename and writes it to the app's private file of
 * that name. It then answers by local broadcast carrying the filename.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCacheMap(filename) to the audio cache file named by EXTRA_FILENAME
 * and answers SAVED or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// The notification of the services that AudioCacheService starts in the foreground. Its
	// channel is the one AudioCacheService creates.
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called in onCreate, before any intent is handled, as Android requires of a service
		// started with startForegroundService.
		startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// ERROR is the default, so a missing registered map and a failed write give the same
		// answer.
		String action = AudioCacheService.ACTION_SAVER_ERROR;
		if (map != null)
			try
			{
				// write serializes a snapshot, so the map can keep changing during the save; the
				// file holds the items as they were copied.
				map.write(this, filename);
				action = AudioCacheService.ACTION_SAVER_SAVED;
			}
			catch (IOException | JSONException ignore)
			{
			}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}
