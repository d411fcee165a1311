/*
 * Holds the four tags of one audio file and provides a reader that extracts them with
 * MediaMetadataRetriever on a shared background thread. The reader posts the result to the
 * callback, or posts onFailure, back on the main looper. The returned Future lets callers cancel a
 * read that has not started yet.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The tags of a track; each is null when the file has none.
 */
public class TrackInfo {
    /**
     * A single thread, so reads run one at a time in submission order and a new read waits behind
     * earlier ones.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor();

    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of a local file off the main thread, then hands them to the callback on the
     * main thread, or runs onFailure there when the file can't be read.
     */
    static Future<?> read(final String path, final TrackInfoCallback callback, final Runnable onFailure) {
        // Created on the calling thread but bound to the main looper, so read may be called from
        // any thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        return READER.submit(new Runnable() {
            @Override
            public void run() {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // An unreadable path makes setDataSource throw a RuntimeException, which the
                    // catch below turns into onFailure.
                    retriever.setDataSource(path);
                    final TrackInfo info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // Posting moves the callback onto the main thread, where UI work is allowed.
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // Only RuntimeExceptions count as failure; either the callback or onFailure is
                    // posted, never both.
                    mainThread.post(onFailure);
                } finally {
                    try {
                        // An IOException from release is ignored, since the result or failure has
                        // already been posted.
                        retriever.release();
                    } catch (IOException ignore) {
                    }
                }
            }
        });
    }
}
