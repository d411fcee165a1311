/*
 * Each request is handled in turn on the IntentService's worker thread. The named file is read
 * into a map, and the map is handed to AudioCacheService. The outcome goes out as a local
 * broadcast, which only receivers in this app get.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file named by EXTRA_FILENAME from the app's private files, puts its map
 * with AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;
		try
		{
			// putCacheMap is reached only when read returns, so no map is put for a missing or
			// malformed file.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
			action = AudioCacheService.ACTION_LOADER_LOADED;
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is itself an IOException, so catching it first is what tells a
			// missing file apart from a read or parse error.
			action = AudioCacheService.ACTION_LOADER_FILE_NOT_FOUND;
		}
		catch (IOException | JSONException e)
		{
			action = AudioCacheService.ACTION_LOADER_ERROR;
		}
		// The request's merge-and-delete flag goes back unchanged, false when it was absent, so
		// the receiver gets it with the answer.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename)
				.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
						intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
	}
}
