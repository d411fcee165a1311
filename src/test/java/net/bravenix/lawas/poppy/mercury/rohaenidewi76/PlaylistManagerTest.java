/*
 * Parameterized over three playlist manager IntentServices. They share one intent protocol but use
 * different action prefixes, extra prefixes and names for their static helpers. Each Variant
 * bundles the class, both prefixes and method references, so every test runs unchanged against all
 * three. Before each test the current playlist is cleared, and a Host is created that listens for
 * five broadcasts: ERROR, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED and
 * PLAYLIST_SAVED. The helper run clears the recorded broadcasts, starts the service with an intent
 * and waits for the named broadcast. Status extras and the stored status, which lives in shared
 * preferences named after the action prefix, are then checked.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** The three playlist services: load, expand, save, cancel and status, through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The predicates isLoading, isSaving and isExpanding map to whatever helper each service
     * offers for those checks; the status test expects the same answers from all three.
     */
    record Variant(Class<? extends IntentService> type, String actionPrefix, String extraPrefix,
            Supplier<Playlist> current, Consumer<Playlist> setCurrent,
            BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> readStatus,
            Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isSaving,
            Predicate<ContextWrapper> isExpanding) {
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> variants() {
        // Common start of the extra prefixes; each variant appends its own segment and
        // "PlaylistManager.extra.".
        String user = "net.bravenix.lawas.poppy.mercury.";
        return Arrays.asList(new Object[][] {
            {new Variant(Audioplayer_1596204262_ed26a21e01_PlaylistManager.class,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager.getPackagePrefix(),
                    user + "exampleuser.PlaylistManager.extra.",
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::createLoadIntent,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::readStatus,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::isLoading,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::isSaving,
                    Audioplayer_1596204262_ed26a21e01_PlaylistManager::isExpanding)},
            {new Variant(Audioplayer_1596204264_13e7144da5_PlaylistManager.class,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager.getActionPrefix(),
                    user + "sampleuser.PlaylistManager.extra.",
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::getLastPlaylist,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::setLastPlaylist,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::buildLoadIntent,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::readStatus,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::isLoading,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::isSaving,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::isExpanding)},
            {new Variant(Audioplayer_1596204267_0ceabf8d88_PlaylistManager.class,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager.getActionPrefix(),
                    user + "demouser.PlaylistManager.extra.",
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::setCurrentPlaylist,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::createLoadIntent,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::readStatus,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::isLoadingOrExpanding,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::isSavingOrExpanding,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::isExpanding)},
        });
    }

    private final Variant v;
    private Host host;
    private Application app;

    public PlaylistManagerTest(Variant variant) {
        v = variant;
    }

    /**
     * The expander's author and description fields are set before build; the two tracks each get a
     * path, title, description and track type.
     */
    static Playlist samplePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("jazz", "Jazz");
        expander.author = "Ann";
        expander.description = "Late songs";
        return expander.addTracks(new String[] {"/music/a.mp3", "/music/b.mp3"}, new String[] {"A", "B"},
                new String[] {"First", "Second"}, new String[] {"MUSIC", "SPEECH"}).build();
    }

    @Before
    public void setUp() {
        v.setCurrent.accept(null);
        host = new Host();
        app = host.app;
        String broadcast = v.actionPrefix + "broadcast.";
        host.listen(broadcast + "ERROR", broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The intent targets the service class explicitly, with the action built as prefix + "action."
     * + name; CANCEL passes a null FILENAME.
     */
    private Intent action(String name, String filename) {
        return new Intent(v.actionPrefix + "action." + name, null, app, v.type)
                .putExtra(v.extraPrefix + "FILENAME", filename);
    }

    /** Starts the intent and returns the broadcast it ends with. */
    private Intent run(Intent intent, String broadcast) {
        // Clearing first means an earlier broadcast with the same action cannot end the wait
        // early.
        host.broadcasts.clear();
        host.start(v.type, intent);
        return host.awaitBroadcast(v.actionPrefix + "broadcast." + broadcast);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(v.extraPrefix + "STATUS");
    }

    private static void assertTrack(AudioItem track, String... pathTitleDescriptionType) {
        // Comparing the four fields as lists makes a failure show all of them at once.
        assertEquals(Arrays.asList(pathTitleDescriptionType),
                Arrays.asList(track.path, track.title, track.description, track.trackType));
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBack() {
        v.setCurrent.accept(samplePlaylist());
        Intent saved = run(action("SAVE", "list.json"), "PLAYLIST_SAVED");
        assertEquals("list.json", saved.getStringExtra(v.extraPrefix + "FILENAME"));
        // A successful save also stores SAVED as the status.
        assertEquals(PlaylistStatus.SAVED, v.readStatus.apply(app));

        // The in-memory playlist is cleared so the load has to read it back from the file.
        v.setCurrent.accept(null);
        Intent loaded = run(v.loadIntent.apply(app, "list.json"), "PLAYLIST_LOADED");
        assertEquals("jazz", loaded.getStringExtra(v.extraPrefix + "PLAYLIST_ID"));
        Playlist playlist = v.current.get();
        assertEquals("Jazz", playlist.title);
        assertEquals("Ann", playlist.author);
        assertEquals(2, playlist.tracks.size());
        assertTrack(playlist.tracks.get(1), "/music/b.mp3", "B", "Second", "SPEECH");
        // After a load the status is FRESH, and the loaded object is the one AudioService now
        // reports as in use.
        assertEquals(PlaylistStatus.FRESH, v.readStatus.apply(app));
        assertSame(playlist, AudioService.getPlaylistInUse());
    }

    @Test
    public void loadTellsWhyNoPlaylistWasLoaded() throws Exception {
        v.setCurrent.accept(samplePlaylist());
        run(action("SAVE", "list.json"), "PLAYLIST_SAVED");
        v.setCurrent.accept(null);
        // The 5 ms sleep makes the saved file older than the 1 ms max age set next.
        Thread.sleep(5);
        Intent stale = action("LOAD", "list.json").putExtra(v.extraPrefix + "MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE", status(run(stale, "PLAYLIST_NOT_LOADED")));
        assertNull(v.current.get());
        // A max age of 0 turns the age check off.
        run(stale.putExtra(v.extraPrefix + "MAX_AGE_MILLISECS", 0L), "PLAYLIST_LOADED");

        // Each failure is named in the STATUS extra: a missing file gives NOT_FOUND, and truncated
        // JSON gives ERROR_LOADING, both sent as PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", status(run(v.loadIntent.apply(app, "missing.json"), "PLAYLIST_NOT_LOADED")));
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes());
        }
        assertEquals("ERROR_LOADING", status(run(v.loadIntent.apply(app, "broken.json"), "PLAYLIST_NOT_LOADED")));
        // An empty file name also gives ERROR_LOADING, but sent as ERROR rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", status(run(v.loadIntent.apply(app, ""), "ERROR")));
    }

    private Intent expandIntent() {
        // Expansion takes four resource array ids for the new tracks' files, titles, descriptions
        // and types, and asks for a save afterwards.
        return action("EXPAND", "expanded.json")
                .putExtra(v.extraPrefix + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(v.extraPrefix + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(v.extraPrefix + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(v.extraPrefix + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(v.extraPrefix + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        v.setCurrent.accept(samplePlaylist());
        Intent expanded = run(expandIntent(), "PLAYLIST_EXPANDED");
        assertEquals("jazz", expanded.getStringExtra(v.extraPrefix + "PLAYLIST_ID"));
        Playlist playlist = v.current.get();
        assertEquals("Jazz", playlist.title);
        assertEquals("Late songs", playlist.description);
        // The expanded playlist keeps the sample's id, title and description, and ends with three
        // tracks, the last of them taken from the resource arrays.
        assertEquals(3, playlist.tracks.size());
        assertTrack(playlist.tracks.get(2), "https://example.com/audio/evening.mp3", "Evening", "A slow close", "SPEECH");
        assertSame(playlist, AudioService.getPlaylistInUse());
        // Broadcasts were not cleared after the expand, so this waits for the save that
        // SAVE_AFTER_EXPANDING triggers after PLAYLIST_EXPANDED.
        host.awaitBroadcast(v.actionPrefix + "broadcast.PLAYLIST_SAVED");
        assertTrue(app.getFileStreamPath("expanded.json").exists());

        v.setCurrent.accept(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(run(expandIntent(), "ERROR")));
    }

    @Test
    public void savingWithoutAPlaylistIsAnError() {
        // Saving with no current playlist is reported as an ERROR broadcast that echoes the file
        // name, and no file is written.
        Intent error = run(action("SAVE", "list.json"), "ERROR");
        assertEquals("ERROR_SAVING", status(error));
        assertEquals("list.json", error.getStringExtra(v.extraPrefix + "FILENAME"));
        assertFalse(app.getFileStreamPath("list.json").exists());
    }

    @Test
    public void cancelStopsTheRunningLoadAndLaterWork() {
        v.setCurrent.accept(samplePlaylist());
        run(action("SAVE", "list.json"), "PLAYLIST_SAVED");
        v.setCurrent.accept(null);
        host.broadcasts.clear();
        // A fresh load stops at AudioService, so the cancel arrives while it runs.
        synchronized (AudioService.class) {
            host.start(v.type, v.loadIntent.apply(app, "list.json"));
            host.start(v.type, action("CANCEL", null));
        }
        assertEquals("CANCELLED_LOADING", status(host.awaitBroadcast(v.actionPrefix + "broadcast.ERROR")));
        // The cancelled load leaves no current playlist.
        assertNull(v.current.get());

        v.setCurrent.accept(samplePlaylist());
        host.broadcasts.clear();
        // An expand and a save are queued back to back after the cancel; the save still finishes,
        // while the only ERROR collected reports the expand as CANCELLED_EXPANDING.
        host.start(v.type, expandIntent());
        host.start(v.type, action("SAVE", "list.json"));
        host.awaitBroadcast(v.actionPrefix + "broadcast.PLAYLIST_SAVED");
        assertEquals(List.of("CANCELLED_EXPANDING"),
                host.all(v.actionPrefix + "broadcast.ERROR").stream().map(this::status).toList());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, v.readStatus.apply(app));
        // The preferences name is the action prefix with its last character dropped.
        String prefs = v.actionPrefix.substring(0, v.actionPrefix.length() - 1);
        for (PlaylistStatus status : new PlaylistStatus[] {
                PlaylistStatus.LOADING, PlaylistStatus.SAVING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVED}) {
            // The call commit writes the enum name synchronously under "STATUS", so readStatus
            // sees it at once.
            app.getSharedPreferences(prefs, 0).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, v.readStatus.apply(app));
            // EXPANDING counts as loading, saving and expanding; LOADING counts only as loading;
            // SAVING only as saving; SAVED as none of them.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(expanding || status == PlaylistStatus.LOADING, v.isLoading.test(app));
            assertEquals(expanding || status == PlaylistStatus.SAVING, v.isSaving.test(app));
            assertEquals(expanding, v.isExpanding.test(app));
        }
    }
}
