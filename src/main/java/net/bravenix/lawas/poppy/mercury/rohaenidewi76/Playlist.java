/*
 * Holds one playlist's metadata and its unmodifiable track list, with two nested helpers that
 * produce instances. PlaylistLoader moves one playlist between memory and a JSON file in the app's
 * private storage. It runs a small state machine: start() moves to RUNNING unless cancelled, and
 * finish() records DONE or FAILED unless cancelled, so a CANCELLED set from another thread is
 * never overwritten. PlaylistExpander collects AudioItems from parallel arrays, and build() copies
 * them into a new Playlist under the same state rules. The JSON keys written by save are the ones
 * load reads back.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as JSON in the app's
 * private files; PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String artwork;
    public String category;
    public String author;
    public String version;
    /**
     * An unmodifiable view of the list given to the constructor, not a copy;
     * PlaylistExpander.build passes a fresh copy, so its playlists do not change afterwards.
     */
    public final List<AudioItem> tracks;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * A null array, or one too short, gives null; with two titles, index 2 reads as a null title.
     */
    private static String at(String[] values, int index) {
        return values != null && index < values.length ? values[index] : null;
    }

    /**
     * Loads a playlist from a file (new PlaylistLoader()) or saves one (new PlaylistLoader(playlist)).
     * The state may be set to CANCELLED from another thread, which stops a load in progress.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a CANCELLED written by another thread is seen by the read loop and by start
         * and finish.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The time the playlist was saved, in milliseconds. */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load completes; save reads its tracks and
         * fields.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's private files. A missing file throws FileNotFoundException;
         * a file that can't be parsed leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader that is already cancelled returns without opening the file or changing its
            // state.
            if (!start()) {
                return;
            }
            final StringBuilder text = new StringBuilder();
            // Read as UTF-8, the same encoding save writes.
            final Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
            try {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) >= 0) {
                    // A cancel during reading returns with no playlist and the state left
                    // CANCELLED; the reader is still closed in finally.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                final JSONObject json = new JSONObject(text.toString());
                // "tracks", "id" and "timestamp" are required, and missing any of them ends in
                // FAILED. Other fields use optString with a null fallback, so absent keys come
                // back as null.
                final JSONArray items = json.getJSONArray("tracks");
                final List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("path", null), item.optString("title", null),
                            item.optString("description", null), item.optString("trackType", null)));
                }
                final Playlist result = new Playlist(json.getString("id"), json.optString("title", null), tracks);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.version = json.optString("version", null);
                // timestamp and playlist are set only after the whole object has parsed, so a
                // failed parse leaves their earlier values.
                timestamp = json.getLong("timestamp");
                playlist = result;
                // If a cancel came in meanwhile, the state stays CANCELLED even though the
                // playlist is now set.
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Unlike an I/O error, a parse failure does not throw; callers find it with
                // hasFailed.
                finish(LoaderState.FAILED);
            }
        }

        /** Writes the loader's playlist and the current time to the file. */
        public void save(Context context, String filename) throws IOException {
            if (!start()) {
                return;
            }
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    // JSONObject.put with a null value leaves the key out, so a null path or title
                    // is not written and load reads it back as null.
                    tracks.put(new JSONObject().put("path", track.path).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("category", playlist.category).put("author", playlist.author)
                        .put("version", playlist.version).put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                // Save reports both kinds of failure by throwing, with JSON errors wrapped as
                // IOException, after marking FAILED unless cancelled.
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The context is unused. This returns the playlist from the constructor or from the last
         * completed load, or null.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Returns false only when already cancelled; otherwise it moves the state to RUNNING.
         */
        private boolean start() {
            if (isCancelled()) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        /**
         * Keeps CANCELLED once set: a save cancelled after its file was written still ends
         * CANCELLED, not DONE.
         */
        private void finish(LoaderState end) {
            if (!isCancelled()) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from arrays of track data. cancel(),
     * from another thread, stops addTracks.
     */
    public static class PlaylistExpander {
        public final String id;
        public final String title;
        public String description;
        public String artwork;
        public String category;
        public String author;
        public String version;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses PlaylistLoader's states; only PENDING, RUNNING, DONE and CANCELLED occur here.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds one track per file; titles, descriptions and track types go with the same index. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // files must not be null, and its length sets the track count; with three files and
            // two titles, the third track's title is null. A cancel stops the loop at the next
            // index, and tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        public Playlist build() {
            // Copied so later addTracks calls do not change a built playlist. build also works
            // after a cancel, returning the tracks added so far.
            final Playlist playlist = new Playlist(id, title, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.author = author;
            playlist.version = version;
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
