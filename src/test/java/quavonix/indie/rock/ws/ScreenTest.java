/*
 * Robolectric tests that start the Audio536170 activity through the Host helper and check its
 * screen against the AudioService and AudioCacheService objects that the host hands back. Every
 * test calls launch, which fills controller, screen and player; the cache test first stores its
 * own records. The helpers find views by id and reach list rows through the RecyclerView's first
 * child. Each click, menu pick or context-menu pick is followed by host.run before the asserts
 * read any state. setUp gives each test a new Host and stores null under the cache file name, so
 * only the cache test starts with saved records.
 */
package quavonix.indie.rock.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The audio screen, started as Android starts it, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private Host host;
    /**
     * Kept so that tests can drive the lifecycle later: pause, stop and destroy in the shuffle
     * test, and stop then restart in the playlist test.
     */
    private ActivityController<Audio536170> controller;
    private Audio536170 screen;
    /**
     * Taken from the host after each launch, so a relaunch replaces it with whatever service the
     * host then returns.
     */
    private AudioService player;

    @Before
    public void setUp() {
        host = new Host();
        // Each test starts with null under the cache file name; the cache-sync test puts its own
        // records there before launching.
        AudioCacheService.putCache("audio_cache.dat", null);
    }

    private void launch() {
        // Each call makes a new controller, so screen and player are read again rather than kept
        // from an earlier start.
        controller = host.launch();
        screen = controller.get();
        player = host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Rows sit inside the recycler's first child, so position indexes that child.
        // ViewGroup.getChildAt gives null past the last row, which the fresh-start test uses with
        // row(3).
        return ((ViewGroup) recycler.getChildAt(0)).getChildAt(position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextMenu(int position, int titleId) {
        // performLongClick gives true only when the press was handled, so a row without a
        // long-press menu fails here.
        assertTrue(row(position).performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // The entry is matched by its title string, not by its place in the list, so
            // reordering the menu does not break callers.
            if (((MenuItem) entries.getAdapter().getItem(i)).getTitle().toString().equals(screen.getString(titleId))) {
                shadowOf(menu).clickOnItem(i);
                host.run();
                return;
            }
        }
        // Reached only when no entry's title matched the requested string.
        throw new AssertionError("No entry " + screen.getString(titleId));
    }

    private int tint(int id) {
        // The cast throws if the button has no PorterDuffColorFilter; callers compare the colour
        // before and after a toggle rather than against fixed colours.
        return ((PorterDuffColorFilter) ((ImageButton) screen.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void aFreshStartShowsTheTracksAndPlaysTheFirst() {
        launch();
        assertEquals("Indie Rock Radio", screen.getTitle().toString());
        assertEquals("Feedback Loop", ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
        // Three tracks: no fourth row exists past index 2.
        assertNull(row(3));
        assertTrue(player.isPlaying());
        assertEquals("Garage Hum", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(row(0).isSelected());

        // Moves the main looper's clock ahead 2000 ms and runs the tasks due by then, so the
        // current time must have left 0:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse("0:00".equals(text(R.id.time_current)));
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current-time view is expected to change visibility within 500 ms; only
        // the change is checked, not its direction.
        int before = screen.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void controlsRowsAndSeekBarDriveThePlayer() {
        launch();
        click(R.id.next);
        assertEquals("Feedback Loop", text(R.id.track_title));
        click(R.id.prev);
        // prev from the second track goes back to index 0.
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 1500 ms
        // shows as 0:01, so seconds are cut, not rounded to 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.idle();
        assertEquals(1500, player.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        row(2).performClick();
        host.run();
        assertEquals("Basement Tape", player.getNowPlayingText());
        assertTrue(row(2).isSelected());
        assertFalse(row(0).isSelected());

        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("No track", text(R.id.track_title));
        // After stop, play resumes at index 2, the row last clicked, not at the first track.
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(2, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenu() {
        launch();
        // The tint before any toggle stands for off; toggling must change it, and the menu's off
        // item must restore exactly this value.
        int off = tint(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertTrue(off != tint(R.id.indicator_shuffle));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(off, tint(R.id.indicator_shuffle));

        // Three taps cycle repeat through ONE_TRACK, then ALL_TRACKS, then off, each with its own
        // toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        // The menu choice is already stored as the enum's name once host.run returns.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("quavonix.indie.rock.ws.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        // The saved modes come back with the next start.
        controller.pause().stop().destroy();
        launch();
        // Reads the playlist's own field rather than the service getter, so the restored mode must
        // have reached the playlist itself.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        launch();
        menu(R.id.share);
        // getNextStartedActivity takes the oldest unread started intent, so the later read gets
        // the one from the context menu.
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Garage Hum", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Sharing from row 1 uses that row's title, not the playing track's.
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Feedback Loop",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsProgressThenWhatWasFound() {
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        host.finishTasks();
        // The progress dialog is looked for among all dialogs shown, since the info dialog has
        // replaced it as the latest.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Garage Hum", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A low tone, warming up the amplifier.",
                ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
    }

    @Test
    public void theCacheSyncReconcilesRecordsWithTheFilesOnDisk() throws Exception {
        AudioCacheMap records = new AudioCacheMap(10, null);
        // track02 has only a flag and no file. track03 is marked downloaded and given an empty
        // file at its cache path, so after the sync only track03 counts as downloaded.
        records.setItemFlag("track02.wav", true);
        records.setItemState("track03.wav", CacheItem.ItemState.DOWNLOADED);
        File present = new File(records.getFilePath("track03.wav"));
        present.getParentFile().mkdirs();
        // createNewFile gives false when the file is left from an earlier run; exists then keeps
        // the assert true.
        assertTrue(present.createNewFile() || present.exists());
        AudioCacheService.putCache("audio_cache.dat", records);
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(cache.isDownloaded("track02.wav"));
        assertTrue(cache.isDownloaded("track03.wav"));
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void anExpandableListIsExpandedSavedAndReloaded() throws Exception {
        Map<String, Host.Page> pages = new HashMap<>();
        // A one-element array lets the lambda below see a later reassignment, since a lambda can
        // only capture effectively final locals.
        String[] m3u = {"#EXTINF:60,Live One\nhttp://indie.test/one.mp3\n#EXTINF:60,Two\nhttp://indie.test/two.mp3\n"};
        // The page is built on each request from the array's current text, so the change made
        // later in the test is served.
        pages.put("/radio.m3u", exchange -> Host.page(200, "audio/x-mpegurl", m3u[0].getBytes()).respond(exchange));
        HttpServer server = Host.serve(pages);
        try {
            // No saved list yet: the start expands it, fetching the remote playlist.
            launch();
            assertEquals("Live One", ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
            assertTrue(player.isPlaying());
            assertTrue(screen.getFileStreamPath("Audio536170_playlist.json").exists());

            // Refresh: the spinner turns while the manager expands the list again. The playing
            // track has moved down a row, and its new row is marked.
            row(2).performClick();
            host.run();
            // Prepending New moves every old entry down one row, so the track clicked at row 2
            // should then sit at row 3.
            m3u[0] = "#EXTINF:60,New\nhttp://indie.test/new.mp3\n" + m3u[0];
            MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
            screen.onOptionsItemSelected(refresh);
            // The refresh item's action view stays expanded while the refresh runs and is
            // collapsed once host.run lets it finish.
            assertTrue(refresh.isActionViewExpanded());
            host.run();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(PlaylistStatus.SAVED, Audio536170_PlaylistManager.readStatus(screen));
            assertTrue(row(3).isSelected());
            assertEquals(3, player.getPlaylist().getCurrentIndex());

            // A restart reloads the saved list.
            java.util.List<Intent> loaded = host.listen(Audio536170_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            controller.stop().restart();
            host.run();
            // Exactly one load broadcast is expected from the reload.
            assertEquals(1, loaded.size());
            assertNotNull(row(1));
        } finally {
            // Stopped in finally so that a failed assert does not leave the server running.
            server.stop(0);
        }
    }
}
