/*
 * Runs each case against both playlist manager services by looping over MANAGERS. The entry for
 * each one supplies the action prefix for its intents and broadcasts, and the static getter and
 * setter for its current playlist. Extras use one prefix common to both managers. setUp serves a
 * small M3U list at /radio.m3u on a local HTTP server; Host.serve sends every HTTP host name
 * there. The two latches and holdResponse let cancelStopsARunningExpansion keep that response
 * pending while it sends CANCEL. Each test starts services with startService and lets host.run
 * deliver them, apart from the cancel test, which calls host.start and host.finishWork itself to
 * control the timing.
 */
package quavonix.indie.rock.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Both playlist managers: load, expand, save and cancel, each under its own prefix. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999")
public class PlaylistManagerTest {

    /**
     * Unlike the actions, these extra names do not depend on which manager is under test.
     */
    private static final String EXTRA = "quavonix.indie.rock.ws.PlaylistManager.extra.";

    /** One manager: its class, prefix and shared playlist. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * current and setCurrent reach the manager's static current playlist, which tests set
         * before SAVE and EXPAND and read after LOAD and EXPAND.
         */
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends IntentService> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager[] MANAGERS = {
            new Manager(Audio536170_PlaylistManager.class, Audio536170_PlaylistManager.getActionPrefix(),
                    Audio536170_PlaylistManager::getCurrentPlaylist, Audio536170_PlaylistManager::setCurrentPlaylist),
            new Manager(Audioplayer_1632418204_396ca4c39e_PlaylistManager.class,
                    Audioplayer_1632418204_396ca4c39e_PlaylistManager.getActionPrefix(),
                    Audioplayer_1632418204_396ca4c39e_PlaylistManager::getCurrentPlaylist,
                    Audioplayer_1632418204_396ca4c39e_PlaylistManager::setCurrentPlaylist),
    };

    private Host host;
    private HttpServer server;
    /**
     * Counted down by the HTTP handler when /radio.m3u is first requested, so the cancel test
     * knows the fetch is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Held closed while holdResponse is set; counting it down lets the pending response go out.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because the server's handler thread reads it after the test thread sets it.
     */
    private volatile boolean holdResponse;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Map<String, Host.Page> pages = new HashMap<>();
        // One entry with an EXTINF title and an absolute URL, a blank line, then a relative entry;
        // expansion turns these into two tracks.
        Host.Page list = Host.page(200, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:120,Live One\nhttp://indie.test/one.mp3\n\nsecond.mp3\n".getBytes(StandardCharsets.UTF_8));
        pages.put("/radio.m3u", exchange -> {
            requested.countDown();
            if (holdResponse) {
                try {
                    // The wait is bounded at 10 seconds so a test that never releases cannot hang
                    // the server thread for good.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            }
            list.respond(exchange);
        });
        server = Host.serve(pages);
    }

    @After
    public void tearDown() {
        // Frees the server's port with no grace period; each test's setUp starts a new one.
        server.stop(0);
    }

    private Intent intent(Manager manager, String action, String filename) {
        Intent intent = new Intent(manager.prefix + "action." + action, null, host.app, manager.type);
        // FILENAME is set even when null, as for CANCEL.
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private Intent expandIntent(Manager manager, String filename) {
        // Expansion works on the manager's current playlist, so an empty one with id "radio" goes
        // in first; the expanded result keeps that id.
        manager.setCurrent.accept(new Playlist.PlaylistExpander("radio", "Radio").build());
        return intent(manager, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio536170_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio536170_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio536170_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio536170_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private List<Intent> listen(Manager manager, String... broadcasts) {
        String[] actions = new String[broadcasts.length];
        for (int i = 0; i < broadcasts.length; i++) {
            // Short names such as "ERROR" become the manager's prefix + "broadcast." + name.
            actions[i] = manager.prefix + "broadcast." + broadcasts[i];
        }
        return host.listen(actions);
    }

    /**
     * Two tracks, the second typed "stream", so a save and load round trip can check that the type
     * survives.
     */
    private static Playlist assetList() {
        return new Playlist.PlaylistExpander("assets", "Assets")
                .expand(new String[]{"a.wav", "b.wav"}, new String[]{"A", "B"}, new String[]{"", ""},
                        new String[]{"audio", "stream"})
                .build();
    }

    @Test
    public void loadMakesASavedPlaylistCurrent() throws Exception {
        for (Manager manager : MANAGERS) {
            new Playlist.PlaylistStorage(assetList()).save(host.app, "saved.json");
            List<Intent> heard = listen(manager, "PLAYLIST_LOADED");
            host.app.startService(intent(manager, "LOAD", "saved.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            host.run();
            assertEquals(1, heard.size());
            assertEquals("assets", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertTrue(manager.current.get().hasSameTracks(assetList()));
        }
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        for (Manager manager : MANAGERS) {
            new Playlist.PlaylistStorage(assetList()).save(host.app, "old.json");
            File file = host.app.getFileStreamPath("old.json");
            // Dating the file two days back makes it older than the one-day maximum used below.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            // Collects both NOT_LOADED and ERROR broadcasts in one list, so indexes 0 to 2 follow
            // the order of the first three loads.
            List<Intent> notLoaded = listen(manager, "PLAYLIST_NOT_LOADED", "ERROR");
            List<Intent> loaded = listen(manager, "PLAYLIST_LOADED");
            long day = 86400000L;
            host.app.startService(intent(manager, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", day));
            host.app.startService(intent(manager, "LOAD", "none.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", day));
            // An empty file name is the case reported as ERROR with status ERROR_LOADING.
            host.app.startService(intent(manager, "LOAD", ""));
            // A maximum age of 0 turns the age check off.
            host.app.startService(intent(manager, "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            host.run();
            assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));
            assertEquals(manager.prefix + "broadcast.ERROR", notLoaded.get(2).getAction());
            assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));
            // Of the four loads, only the one with age checking off succeeds.
            assertEquals(1, loaded.size());
        }
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        for (Manager manager : MANAGERS) {
            List<Intent> heard = listen(manager, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            // A play that waits for the playlist, whose load here is the expansion: it plays once expanded.
            AudioService player = host.service(AudioService.class);
            // With no playlist the play request cannot start at once; it carries the playlist id,
            // a track index and a pending intent that runs the expansion.
            player.setPlaylist(null);
            host.app.startService(new Intent(player.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra("quavonix.indie.rock.ws.extra.PLAYLIST_ID", "radio")
                    .putExtra("quavonix.indie.rock.ws.extra.TRACK_INDEX", 1)
                    .putExtra("quavonix.indie.rock.ws.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(host.app, 0, expandIntent(manager, "expanded.json"), 0)));
            // run also handles the EXPAND intent the pending intent starts, so the expansion and
            // the waiting play both finish here.
            host.run();
            // Track index 1 of the expanded list is the M3U's first entry, titled "Live One".
            assertEquals("Live One", player.getNowPlayingText());
            assertEquals(manager.prefix + "broadcast.PLAYLIST_EXPANDED", heard.get(0).getAction());
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", heard.get(1).getAction());
            Playlist expanded = manager.current.get();
            assertEquals("radio", expanded.id);
            assertEquals(3, expanded.size());
            assertEquals("track01.wav", expanded.getUri(0));
            assertEquals("Live One", expanded.getItem(1).title);
            assertEquals("http://indie.test/one.mp3", expanded.getUri(1));
            // The relative entry second.mp3 resolves against the M3U's host.
            assertEquals("http://indie.test/second.mp3", expanded.getUri(2));
            Playlist.PlaylistStorage saved = new Playlist.PlaylistStorage();
            saved.load(host.app, "expanded.json");
            // Reads the saved file back to check it holds the same tracks as the expanded list.
            assertTrue(saved.toPlaylist(host.app).hasSameTracks(expanded));
        }
    }

    @Test
    public void expandReportsAFailedFetch() {
        // With its context removed the server no longer answers /radio.m3u, so the fetch fails.
        server.removeContext("/radio.m3u");
        for (Manager manager : MANAGERS) {
            List<Intent> heard = listen(manager, "PLAYLIST_EXPANDED", "ERROR");
            host.app.startService(expandIntent(manager, "expanded.json"));
            host.run();
            // A failed fetch sends ERROR only, with no PLAYLIST_EXPANDED.
            assertEquals(1, heard.size());
            assertEquals("ERROR_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals("radio", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            Playlist playlist = assetList();
            playlist.setCurrentIndex(1);
            // Current index and repeat mode are set to non-default values so the saved file must
            // carry both.
            playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            manager.setCurrent.accept(playlist);
            List<Intent> heard = listen(manager, "PLAYLIST_SAVED", "ERROR");
            host.app.startService(intent(manager, "SAVE", "list.json"));
            host.run();
            assertEquals(manager.prefix + "broadcast.PLAYLIST_SAVED", heard.get(0).getAction());

            Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
            storage.load(host.app, "list.json");
            Playlist loaded = storage.toPlaylist(host.app);
            assertTrue(loaded.isSame(playlist));
            assertTrue(loaded.hasSameTracks(playlist));
            assertEquals(1, loaded.getCurrentIndex());
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertTrue(loaded.getItem(1).type.isLiveStream());

            // With no current playlist, SAVE reports ERROR_SAVING as the second broadcast heard.
            manager.setCurrent.accept(null);
            host.app.startService(intent(manager, "SAVE", "list.json"));
            host.run();
            assertEquals("ERROR_SAVING", heard.get(1).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        holdResponse = true;
        Manager manager = MANAGERS[0];
        List<Intent> heard = listen(manager, "PLAYLIST_EXPANDED", "ERROR");
        // Starting the service directly leaves its worker blocked on the held response instead of
        // waiting for it as host.run would.
        IntentService service = (IntentService) host.start(expandIntent(manager, "expanded.json"));
        // CANCEL must arrive while the fetch is in progress, so the test waits until the server
        // has seen the request.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // Host.start reuses the live instance, so CANCEL reaches the same service whose worker is
        // blocked.
        host.start(intent(manager, "CANCEL", null));
        release.countDown();
        // Releasing first lets the fetch return, and finishWork then waits for the worker to
        // finish.
        host.finishWork(service);
        host.idle();
        assertEquals(1, heard.size());
        assertEquals("CANCELLED_EXPANDING", heard.get(0).getStringExtra(EXTRA + "STATUS"));
        // A cancelled expansion saves nothing, even with SAVE_AFTER_EXPANDING set.
        assertFalse(host.app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void storageRejectsWhatIsNotAPlaylist() throws Exception {
        try (java.io.OutputStream out = host.app.openFileOutput("bad.json", 0)) {
            // Valid JSON whose "tracks" is a number, not a list of tracks.
            out.write("{\"tracks\": 3}".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        try {
            storage.load(host.app, "bad.json");
            // Reaching this line means the bad file loaded, which fails the test.
            throw new AssertionError("loaded");
        } catch (java.io.IOException expected) {
            assertTrue(storage.hasError());
            assertNull(storage.toPlaylist(host.app));
        }
    }
}
