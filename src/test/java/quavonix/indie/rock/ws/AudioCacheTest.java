/*
 * Tests AudioCacheService, its FileDownloader service and AudioCacheMap against pages served by
 * Host.serve. Tests check the broadcast actions, file sizes, item states, foreground status and
 * the saved map files. setUp clears the static registry entries and cache files left by earlier
 * tests, starts the service on "audio_cache.dat", and only then records seven cache broadcast
 * actions into heard. Each test calls Host.run, idle or finishTasks to let the queued services and
 * tasks finish before asserting.
 */
package quavonix.indie.rock.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service with its downloader, loader, saver and map, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String EXTRA = "quavonix.indie.rock.ws.extra.";
    private static final String BROADCAST = "quavonix.indie.rock.ws.AudioCache.broadcast.";
    private static final String SONG = "http://indie.test/song.mp3";
    /**
     * These are 100000 zero bytes, far more than the 16384 that the slow page sends first, so a
     * slow download is still open when it is cancelled.
     */
    private static final byte[] AUDIO = new byte[100000];

    private Host host;
    private HttpServer server;
    private AudioCacheService cache;
    private List<Intent> heard;
    /**
     * requested opens once the slow page has sent its first chunk, and release lets the page send
     * the rest; together they hold a download mid-transfer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Map<String, Host.Page> pages = new HashMap<>();
        pages.put("/song.mp3", Host.page(200, "audio/mpeg", AUDIO));
        pages.put("/other.mp3", Host.page(200, "audio/mpeg", AUDIO));
        // The page has an .mp3 name but a text/html type, so a download of it must fail with a
        // message naming that type.
        pages.put("/page.mp3", Host.page(200, "text/html", "<html></html>".getBytes()));
        pages.put("/slow.mp3", exchange -> {
            // The full length is declared up front, so the client waits for all 100000 bytes while
            // only 16384 have arrived.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 16384);
            out.flush();
            requested.countDown();
            try {
                // The wait lasts at most 10 seconds; after that the rest is written anyway.
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 16384, AUDIO.length - 16384);
                out.close();
            } catch (Exception e) {
                // The client went away.
            }
        });
        server = Host.serve(pages);
        // The registry of maps and the cache folder outlive a test, as they outlive a service.
        for (String name : new String[]{"audio_cache.dat", "other.dat", "old.dat"}) {
            // Each cache file name used here is set to null in the static registry, so no map
            // survives from an earlier test.
            AudioCacheService.putCache(name, null);
        }
        // listFiles returns null when the folder does not exist yet, hence the empty array.
        File[] cached = new File(AudioCacheMap.EMPTY_MAP.getCacheDirectory()).listFiles();
        for (File file : cached == null ? new File[0] : cached) {
            file.delete();
        }
        cache = host.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        // Listening starts after setup has run, so heard and actions() count only what each test
        // itself causes.
        heard = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "ERROR", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> actions() {
        // The shared prefix is stripped, so BROADCAST + "SAVED" becomes "SAVED".
        List<String> actions = new ArrayList<>();
        for (Intent intent : heard) {
            actions.add(intent.getAction().substring(BROADCAST.length()));
        }
        return actions;
    }

    @Test
    public void downloadCachesTheTrackAndAutoplaysItsCopy() throws Exception {
        AudioService player = host.service(AudioService.class);
        // A one-track playlist makes TRACK_INDEX 0 in the PLAY intent point at the song being
        // downloaded.
        player.setPlaylist(new Playlist.PlaylistExpander("web", "Web")
                .expand(new String[]{SONG}, new String[]{"Song"}, new String[]{""}, new String[]{"audio"}).build());
        Intent play = new Intent("quavonix.indie.rock.ws.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0);
        List<Intent> progress = host.listen("quavonix.indie.rock.ws.FileDownloader.broadcast.PROGRESS");

        // The pending intent asks for playback after the download; isPlaying together with not
        // streaming later shows that the cached copy is the one playing.
        assertTrue(cache.download(SONG, false, true, PendingIntent.getService(host.app, 1, play, 0)));
        assertTrue(shadowOf(cache).getLastForegroundNotification() != null);
        host.run();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        // The last progress broadcast must report all 100000 bytes.
        assertEquals(AUDIO.length, progress.get(progress.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, new File(cache.getFilePath(SONG)).length());
        assertTrue(cache.isDownloaded(SONG));
        assertEquals(CacheItem.ItemState.DOWNLOADED, cache.getItem(SONG).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());

        // Queuing a track that is already cached still returns true and adds ALREADY_IN_CACHE as
        // the fourth action.
        assertTrue(cache.queueDownload(SONG));
        host.run();
        assertEquals("ALREADY_IN_CACHE", actions().get(3));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A stale copy is downloaded again when asked to overwrite.
        java.nio.file.Files.write(new File(cache.getFilePath(SONG)).toPath(), new byte[10]);
        assertTrue(cache.download(SONG, true, false, null));
        host.run();
        // The size going from 10 bytes back to 100000 shows the stale copy was replaced.
        assertEquals(AUDIO.length, new File(cache.getFilePath(SONG)).length());
    }

    @Test
    public void failedTransfersEndInError() {
        String missing = "http://indie.test/missing.mp3";
        String page = "http://indie.test/page.mp3";
        // The missing path has no page, so it gets a 404.
        cache.queueDownload(missing);
        cache.queueDownload(page);
        host.run();
        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(missing).state);
        assertEquals(CacheItem.ItemState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getFilePath(page)).exists());
        // Each failed download gives two broadcasts, so index 1 is the 404 error and index 3 is
        // the text/html error.
        assertTrue(heard.get(1).getStringExtra(EXTRA + "FILE").contains("HTTP 404"));
        assertTrue(heard.get(3).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelEndsARunningDownload() throws Exception {
        String slow = "http://indie.test/slow.mp3";
        cache.queueDownload(slow);
        // The downloader is started by hand so it is running while the slow page holds the
        // connection open.
        FileDownloader downloader = (FileDownloader) host.start(shadowOf(host.app).getNextStartedService());
        // Cancelling only after the first chunk has arrived makes the cancel land mid-transfer.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        cache.cancelDownload(slow);
        host.start(shadowOf(host.app).getNextStartedService());
        // Releasing the server lets its handler finish, so finishWork can wait for the downloader
        // to end.
        release.countDown();
        host.finishWork(downloader);
        host.run();
        assertEquals(CacheItem.ItemState.CANCELLED, cache.getItem(slow).state);
        // A cancelled download leaves no partial ".part" file behind.
        assertFalse(new File(cache.getFilePath(slow) + ".part").exists());
        assertFalse(cache.isDownloaded(slow));
    }

    @Test
    public void deleteSaveLoadSwitchAndMerge() throws Exception {
        cache.queueDownload(SONG);
        host.run();
        host.app.startService(new Intent("quavonix.indie.rock.ws.AudioCache.action.DELETE", null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", SONG));
        host.run();
        host.finishTasks();
        assertFalse(new File(cache.getFilePath(SONG)).exists());
        assertFalse(cache.isDownloaded(SONG));
        // Deleting removes the file but keeps the record, set back to READY.
        assertEquals(CacheItem.ItemState.READY, cache.getItem(SONG).state);
        assertTrue(actions().contains("DELETED"));

        host.app.startService(new Intent("quavonix.indie.rock.ws.AudioCache.action.SAVE_CACHE", null, host.app,
                AudioCacheService.class));
        host.run();
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat"), 10);
        assertEquals(CacheItem.ItemState.READY, saved.getItem(SONG).state);

        // Another file becomes current: the old one is saved, and comes back when switched to.
        cache.setCurrentFile("other.dat");
        host.run();
        // The other file's map is empty, and switching back to the first file restores the song's
        // record.
        assertFalse(cache.containsItem(SONG));
        cache.setCurrentFile("audio_cache.dat");
        host.run();
        assertTrue(cache.containsItem(SONG));

        // A separate map with one downloaded record is merged into the current map; the current
        // map keeps its own record, and the old file is deleted.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemFlag("http://indie.test/old.mp3", true);
        old.write(host.app.getFileStreamPath("old.dat"));
        cache.mergeAndDelete("old.dat");
        host.run();
        host.finishTasks();
        assertTrue(cache.isDownloaded("http://indie.test/old.mp3"));
        assertTrue(cache.containsItem(SONG));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        // Once old.dat is gone, merging it again starts no service.
        cache.mergeAndDelete("old.dat");
        assertEquals(null, shadowOf(host.app).getNextStartedService());

        host.app.startService(new Intent("quavonix.indie.rock.ws.AudioCache.action.LOAD_CACHE", null, host.app,
                AudioCacheService.class));
        host.run();
        assertEquals("LOADED", actions().get(actions().size() - 1));
    }

    @Test
    public void aDownloadAskedForBeforeTheFileIsNamedIsKept() {
        // A fresh process: the download comes in before the screen names the cache file.
        Host fresh = new Host();
        // The registry entry is reset for this fresh Host, so the download arrives before any map
        // is named.
        AudioCacheService.putCache("audio_cache.dat", null);
        fresh.start(new Intent("quavonix.indie.rock.ws.AudioCache.action.DOWNLOAD", null, fresh.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", SONG));
        AudioCacheService early = fresh.service(AudioCacheService.class);
        early.setCurrentFile("audio_cache.dat");
        fresh.run();
        assertTrue(early.isDownloaded(SONG));
        assertTrue(shadowOf(early).isForegroundStopped());
    }

    @Test
    public void theForegroundEndsWithTheLastActiveDownload() {
        cache.queueDownload(SONG);
        // A duplicate queue request still returns true.
        assertTrue(cache.queueDownload(SONG));
        cache.queueDownload("http://indie.test/other.mp3");
        FileDownloader downloader = (FileDownloader) host.start(shadowOf(host.app).getNextStartedService());
        host.finishWork(downloader);
        // After the first track finishes, the foreground must still be on, because the other track
        // is still active.
        host.idle();
        assertTrue(cache.isDownloaded(SONG));
        assertFalse(shadowOf(cache).isForegroundStopped());
        host.run();
        assertTrue(cache.isDownloaded("http://indie.test/other.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theMapDropsTheLeastRecentlyUsedRecordAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // This map holds two records and logs each deleted file, adding " gone" when the
        // listener's third argument is true.
        AudioCacheMap map = new AudioCacheMap(2, (name, path, gone) -> deleted.add(name + (gone ? " gone" : "")));
        map.setItemFlag("http://a.test/a.mp3", true);
        File file = new File(map.getFilePath("http://a.test/a.mp3"));
        file.getParentFile().mkdirs();
        // A real file lets the test check that eviction deletes it.
        assertTrue(file.createNewFile());
        // Records are found again by their file's name.
        assertEquals(file.getPath(), map.getFilePath(map.getItem("http://a.test/a.mp3").fileName));
        map.setItemState("http://b.test/b.mp3", CacheItem.ItemState.QUEUED);
        // Touching a again makes b the least recently used, so adding c drops b without a listener
        // call.
        map.setItemState("http://a.test/a.mp3", CacheItem.ItemState.READY);
        map.setItemState("http://c.test/c.mp3", CacheItem.ItemState.QUEUED);
        assertFalse(map.containsItem("http://b.test/b.mp3"));
        assertTrue(deleted.isEmpty());
        // Adding d now drops a, the least recently used record; the listener fires, a's file is
        // deleted and a's state reads NONE.
        map.setItemState("http://d.test/d.mp3", CacheItem.ItemState.QUEUED);
        assertEquals(List.of("http://a.test/a.mp3 gone"), deleted);
        assertFalse(file.exists());
        assertEquals(CacheItem.ItemState.NONE, map.getItemState("http://a.test/a.mp3"));
        // Paths that end in the same name on different hosts map to different file names.
        assertFalse(map.getFileName("http://a.test/x/a.mp3").equals(map.getFileName("http://b.test/x/a.mp3")));
    }
}
