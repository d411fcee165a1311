/*
 * Runs one HTTP download per queued intent on the IntentService worker thread. The body streams
 * into the target path plus AudioCacheMap.TEMP_SUFFIX, and that file is renamed onto the target
 * only when the body is complete. Each step is reported as a local broadcast that echoes the
 * request's URI, target path and cache filename, so listeners can match it to the request.
 * Cancellation is shared state: onStartCommand records a cancel time per URI on the main thread,
 * and the worker checks it before starting, after every read and before the rename.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI over HTTP into a temp file, then moves it to EXTRA_TO_PATH, one request
 * at a time. Broadcasts DOWNLOADING, PROGRESS and DOWNLOADED, or ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Minimum gap between PROGRESS broadcasts; since lastProgress starts at 0, the first buffer
	 * written always sends one.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500L;

	// Cancel times by URI: a download of that URI asked for at or before the time is cancelled.
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the running
		// download and those waiting behind it. The queued CANCEL itself does nothing.
		if (intent != null && AudioCacheService.ACTION_DOWNLOADER_CANCEL.equals(intent.getAction()))
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request counts as cancelled when a cancel for its URI carries a time at or after the
	 * request's EXTRA_TIMESTAMP. With a cancel at 1000, a request stamped 900 is cancelled and one
	 * stamped 1100 runs. A request with no timestamp counts as 0, so any cancel of its URI catches
	 * it.
	 */
	private boolean isCancelled(Intent request)
	{
		final Long cancelTime = cancelTimes.get(request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		return cancelTime != null
				&& request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0L) <= cancelTime;
	}

	/**
	 * Extras from the extras intent go in first, then the three request strings overwrite any of
	 * the same name, so every broadcast carries the request's own URI, path and cache filename.
	 */
	private void answer(String action, Intent request, Intent extras)
	{
		// Listeners' filters must include CATEGORY_DEFAULT, since every category an intent carries
		// has to be in the filter for it to match.
		final Intent broadcast = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
		if (extras != null)
			broadcast.putExtras(extras);
		for (String extra : new String[]{AudioCacheService.EXTRA_FROM_URI,
				AudioCacheService.EXTRA_TO_PATH, AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME})
			broadcast.putExtra(extra, request.getStringExtra(extra));
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || AudioCacheService.ACTION_DOWNLOADER_CANCEL.equals(intent.getAction()))
			return;
		if (isCancelled(intent))
		{
			answer(AudioCacheService.ACTION_DOWNLOADER_CANCELLED, intent, null);
			return;
		}
		final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// The temp file sits beside the target, so the target never holds a partial body and the
		// final renameTo stays within one directory.
		final File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
		answer(AudioCacheService.ACTION_DOWNLOADER_DOWNLOADING, intent, null);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(
					intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			final String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Any status outside 200–299, such as 404, becomes an ERROR broadcast whose message
			// starts with "HTTP 404".
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			final String contentType = connection.getContentType();
			// Parameters after ';' are dropped, so "text/html; charset=utf-8" is compared as
			// "text/html". With no Content-Type header the comparison uses an empty string.
			final String mimeType = contentType != null ? contentType.split(";")[0].trim() : "";
			final List<String> unacceptable =
					intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(mimeType))
				throw new IOException("Unacceptable MIME type " + mimeType);
			// This is -1 when the server sends no length, and it is passed on unchanged as the
			// total.
			final long total = connection.getContentLength();
			long bytes = 0L;
			long lastProgress = 0L;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(temp);
			try
			{
				final byte[] buffer = new byte[8192];
				int count;
				// The loop ends at end of stream or on a cancel. On a cancel, the buffer just read
				// is not written. The check after the loop tells the two cases apart.
				while ((count = in.read(buffer)) >= 0 && !isCancelled(intent))
				{
					out.write(buffer, 0, count);
					bytes += count;
					final long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgress = now;
						answer(AudioCacheService.ACTION_DOWNLOADER_PROGRESS, intent, new Intent()
								.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes)
								.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total));
					}
				}
			}
			finally
			{
				// Both streams are closed on every path before the temp file is deleted or
				// renamed.
				out.close();
				in.close();
			}
			// Also catches a cancel that arrived during the last read, so a possibly partial file
			// is deleted instead of renamed.
			if (isCancelled(intent))
			{
				temp.delete();
				answer(AudioCacheService.ACTION_DOWNLOADER_CANCELLED, intent, null);
				return;
			}
			// renameTo reports failure only by returning false, so that case is turned into an
			// ERROR broadcast here.
			if (!temp.renameTo(new File(toPath)))
				throw new IOException("Unable to move " + temp + " to " + toPath);
			// The autoplay flag is always sent, false when the request had none; the PendingIntent
			// is sent only when the request carried one.
			final Intent autoPlay = new Intent()
					.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
							intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			if (intent.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT))
				autoPlay.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
						(PendingIntent) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
			answer(AudioCacheService.ACTION_DOWNLOADER_DOWNLOADED, intent, autoPlay);
		}
		catch (IOException e)
		{
			// Any I/O failure, including a malformed URI, an HTTP error or a refused MIME type,
			// removes the temp file. String.valueOf turns a null message into the text "null".
			temp.delete();
			answer(AudioCacheService.ACTION_DOWNLOADER_ERROR, intent, new Intent()
					.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
		}
		finally
		{
			// Runs on every path, including the cancelled return.
			if (connection != null)
				connection.disconnect();
		}
	}
}
