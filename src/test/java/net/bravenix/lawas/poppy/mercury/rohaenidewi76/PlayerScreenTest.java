/*
 * Parameterized over two player activities. Each variant pairs an activity class with the setter
 * that clears its playlist manager's current playlist, which runs before every test. The helper
 * start writes a playlist of the given paths to the app's playlist file through
 * Playlist.PlaylistLoader. The helper startScreen then builds the activity and waits through Host
 * until its track list shows the expected count, starting any services the screen asks for on the
 * way. Tests tap and long-press list rows and check the now-playing text, toasts and info dialogs,
 * while Robolectric shadows supply media durations, metadata and failures.
 */
package net.bravenix.lawas.poppy.mercury.rohaenidewi76;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Both player screens: their list, playing and track info, started as Android starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {

    /**
     * The toString result is the activity's simple name, which the {0} pattern uses as the test
     * name.
     */
    record Variant(Class<? extends Activity> type, Consumer<Playlist> setCurrent) {
        @Override
        public String toString() {
            return type.getSimpleName();
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> variants() {
        return Arrays.asList(new Object[][] {
            {new Variant(Audioplayer_1596204264_13e7144da5.class,
                    Audioplayer_1596204264_13e7144da5_PlaylistManager::setLastPlaylist)},
            {new Variant(Audioplayer_1596204267_0ceabf8d88.class,
                    Audioplayer_1596204267_0ceabf8d88_PlaylistManager::setCurrentPlaylist)},
        });
    }

    private final Variant v;
    private Host host;
    private ListView list;

    public PlayerScreenTest(Variant variant) {
        v = variant;
    }

    @Before
    public void setUp() {
        // The held playlist is cleared so each test starts with none in memory and the screen has
        // to get its tracks some other way.
        v.setCurrent.accept(null);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Saves a playlist of these tracks as the app's playlist file and starts the screen. */
    private Activity start(String... paths) throws IOException {
        String[] titles = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // For example, three paths give "Track 0", "Track 1" and "Track 2"; these strings
            // serve as both titles and descriptions, and no track types are given.
            titles[i] = "Track " + i;
        }
        Playlist playlist = new Playlist.PlaylistExpander("mine", "Mine")
                .addTracks(paths, titles, titles, null).build();
        // The file name comes from R.string.playlist_filename, the name the screen reads its
        // playlist from.
        new Playlist.PlaylistLoader(playlist).save(host.app, host.app.getString(R.string.playlist_filename));
        return startScreen(paths.length);
    }

    private Activity startScreen(int tracks) {
        // The call setup runs the activity through create, start and resume before the list is
        // looked up.
        Activity activity = Robolectric.buildActivity(v.type).setup().get();
        list = activity.findViewById(R.id.tracks);
        // Host.await also starts the services the activity queued, which is how the list gets
        // filled.
        host.await(() -> list.getCount() == tracks);
        return activity;
    }

    private AudioItem track(int position) {
        return (AudioItem) list.getItemAtPosition(position);
    }

    @Test
    public void listsTheSavedPlaylist() throws IOException {
        start("/music/a.mp3", "/music/b.mp3");
        assertEquals("Track 1", track(1).title);
        assertEquals("/music/b.mp3", track(1).path);
    }

    @Test
    public void withoutASavedPlaylistListsTheShippedTracksAndSavesThem() {
        // With no saved file the screen shows three shipped tracks, the first titled Morning, and
        // later writes them to the playlist file.
        startScreen(3);
        assertEquals("Morning", track(0).title);
        host.await(() -> host.app.getFileStreamPath(host.app.getString(R.string.playlist_filename)).exists());
    }

    @Test
    public void aTapPlaysTheTrackOrToastsWhyNot() throws IOException {
        // Only a.mp3 gets media info, with a duration of 1000 and no preparation delay; the empty
        // path and unknown.mp3 have none, which drives the two failure toasts below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/a.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = start("/music/a.mp3", "", "/music/unknown.mp3");
        TextView nowPlaying = activity.findViewById(R.id.now_playing);
        list.performItemClick(null, 0, 0);
        host.await(() -> nowPlaying.getText().length() > 0);
        assertEquals("Playing: Track 0", nowPlaying.getText().toString());

        list.performItemClick(null, 1, 1);
        // A condition that is always true makes one pass: queued services start and the main
        // looper idles once.
        host.await(() -> true);
        assertEquals("This track has no file to play", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 2, 2);
        host.await(() -> true);
        assertEquals("Unable to play /music/unknown.mp3", ShadowToast.getTextOfLatestToast());
        // Failed taps leave the now-playing text on the track that last played.
        assertEquals("Playing: Track 0", nowPlaying.getText().toString());
    }

    private void longPress(int position) {
        // The long-click listener is called directly with a null view, the same way the list would
        // call it for that row.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private AlertDialog awaitInfoDialog() {
        host.await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it is excluded to avoid taking a loading
            // dialog for the info dialog.
            return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws IOException {
        File tagged = new File(host.app.getFilesDir(), "tagged.mp3");
        File broken = new File(host.app.getFilesDir(), "broken.mp3");
        // Both files are written with eight bytes each so that the paths exist on disk; their
        // metadata comes from the retriever shadow.
        Files.write(tagged.toPath(), new byte[8]);
        Files.write(broken.toPath(), new byte[8]);
        ShadowMediaMetadataRetriever.addMetadata(tagged.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        // Row 0 has an artist registered, row 1 is a remote URL with nothing registered, and row 2
        // makes the retriever throw.
        start(tagged.getPath(), "https://example.com/remote.mp3", broken.getPath());

        longPress(0);
        AlertDialog info = awaitInfoDialog();
        assertEquals("Track 0", shadowOf(info).getTitle().toString());
        // Fields with no metadata appear as an empty value after the label, as in "Album: " here.
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Artist: Ann\nAlbum: \n"));
        info.dismiss();

        longPress(1);
        info = awaitInfoDialog();
        assertEquals("Track 1", shadowOf(info).getTitle().toString());
        assertTrue(shadowOf(info).getMessage().toString().startsWith("Artist: \nAlbum: \n"));
        info.dismiss();

        longPress(2);
        // A retriever failure produces a toast instead of a dialog.
        host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }
}
