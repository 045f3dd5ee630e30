/*
 * Robolectric tests for the background tasks that read track tags and a stream server's status
 * page, and for SetRingtoneService. The tag tests seed ShadowMediaMetadataRetriever with values,
 * or with an exception, for one data source, then run the task. The shared listener appends each
 * callback to infos in call order, and host.finishTasks runs the queued tasks before the asserts.
 * Stream tests serve pages from a local HttpServer. Ringtone tests register MediaStoreStandIn
 * under the media authority and listen for the service's broadcasts.
 */
package quavonix.indie.rock.ws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Track info from tags and from a stream server's status page; tracks set as the default sounds. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Every action and extra name the service uses is this prefix plus a suffix such as
     * RINGTONE_SET or AUDIO_ITEM.
     */
    private static final String RINGTONE = "quavonix.indie.rock.ws.SetRingtoneService.";

    private Host host;
    /**
     * One array per callback, in title, artist, album, year order; JUnit makes a new test instance
     * per test, so the list starts empty each time.
     */
    private final List<String[]> infos = new ArrayList<>();
    private final TrackInfoListener listener = (title, artist, album, year) ->
            infos.add(new String[]{title, artist, album, year});

    /** The media store is the host's: this one keeps what is inserted and says it is audio. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static, so the tests can read it without the provider instance; onCreate clears it, so
         * each setupContentProvider call starts it empty.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids are 1, 2, and so on in insert order, appended to the given uri.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as audio/x-wav.
            return "audio/x-wav";
        }

        /**
         * Queries, updates and deletes do nothing; only inserts are recorded.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void assetTagsAreReported() throws Exception {
        AssetFileDescriptor track = host.app.getAssets().openFd("audio/track01.wav");
        // The shadow's seeded tags are keyed by descriptor, offset and length, so the lookup
        // matches only a source built from these same three values.
        DataSource source = DataSource.toDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hum");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Amps");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garage");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1994");
        new AssetTrackInfoTask(listener).execute(track);
        host.finishTasks();
        assertArrayEquals(new String[]{"Hum", "The Amps", "Garage", "1994"}, infos.get(0));
    }

    @Test
    public void remoteTagsAreReportedAndAnUnreadableTrackHasNone() {
        String song = "http://indie.test/song.mp3";
        DataSource source = DataSource.toDataSource(song, new HashMap<String, String>());
        // Only title and year are seeded, so artist and album come back null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String broken = "http://indie.test/broken.mp3";
        // Reading this URL throws, and the task is expected to report four nulls rather than skip
        // the callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        new RemoteTrackInfoTask(listener).execute(song);
        new RemoteTrackInfoTask(listener).execute(broken);
        host.finishTasks();
        assertArrayEquals(new String[]{"Song", null, null, "2001"}, infos.get(0));
        // new String[4] holds four nulls.
        assertArrayEquals(new String[4], infos.get(1));
    }

    /**
     * Runs one ShoutcastInfoTask for the given stream URL with these pages served, collecting
     * either the metadata or the string failed. With stopFirst set, the server is stopped before
     * the task runs, so it cannot be reached.
     */
    private List<Object> askStreamServer(Map<String, Host.Page> pages, boolean stopFirst) throws Exception {
        final List<Object> results = new ArrayList<>();
        HttpServer server = Host.serve(pages);
        if (stopFirst) {
            server.stop(0);
        }
        new ShoutcastInfoTask(new StreamInfoListener() {
            @Override
            public void onStreamInfo(StreamMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onStreamInfoFailed() {
                results.add("failed");
            }
        }).execute("http://radio.test:8000/stream");
        host.finishTasks();
        server.stop(0);
        return results;
    }

    @Test
    public void streamStatusPageIsRead() throws Exception {
        Map<String, Host.Page> pages = new HashMap<>();
        pages.put("/7.html", Host.page(200, "text/html",
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>5,1,13,64,4,128,Indie Song, Live</body></html>".getBytes()));
        StreamMetadata metadata = (StreamMetadata) askStreamServer(pages, false).get(0);
        assertEquals(5, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(13, metadata.peakListeners);
        assertEquals(64, metadata.maxListeners);
        assertEquals(4, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Indie Song, Live", metadata.getSongTitle());
    }

    @Test
    public void streamServerThatFailsOrSaysSomethingElseIsReported() throws Exception {
        Map<String, Host.Page> pages = new HashMap<>();
        // Three failures in turn: no /7.html page, a page without the value list, and a stopped
        // server.
        assertEquals(List.of("failed"), askStreamServer(pages, false));
        pages.put("/7.html", Host.page(200, "text/html", "<html><body>Welcome</body></html>".getBytes()));
        assertEquals(List.of("failed"), askStreamServer(pages, false));
        assertEquals(List.of("failed"), askStreamServer(pages, true));
    }

    private List<Intent> setSound(AudioItem item, String folder, int type) {
        // Both outcomes are listened for before the service starts, so the list holds whichever
        // broadcast it sends.
        List<Intent> heard = host.listen(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", folder)
                .putExtra(RINGTONE + "RINGTONE_TYPE", type));
        host.run();
        return heard;
    }

    @Test
    public void anAssetTrackBecomesTheDefaultSound() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        AudioItem track = new AudioItem("track02.wav", "Feedback Loop", "", AudioItem.Type.AUDIO);
        Intent set = setSound(track, "audio", RingtoneManager.TYPE_ALARM).get(0);
        assertEquals(RINGTONE + "RINGTONE_SET", set.getAction());

        // The asset is copied into the public Alarms folder under its file name; equal lengths
        // show the whole file was written.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track02.wav");
        assertEquals(host.app.getAssets().openFd("audio/track02.wav").getLength(), copy.length());
        ContentValues registered = MediaStoreStandIn.inserted.get(0);
        // _data and is_alarm are MediaStore column names: the copy is registered by its path and
        // flagged for the alarm type.
        assertEquals(copy.getAbsolutePath(), registered.getAsString("_data"));
        assertTrue(registered.getAsBoolean("is_alarm"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
        // The URI sent in the broadcast must equal the system's default alarm URI.
        assertEquals(set.getStringExtra(RINGTONE + "URI"), uri.toString());
        // Only the requested type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamOrAMissingFileIsAnError() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        AudioItem stream = new AudioItem("http://radio.test/live", "Live", "", AudioItem.Type.STREAM);
        // A STREAM item is refused, and so is an asset name with no file behind it.
        assertEquals(RINGTONE + "ERROR", setSound(stream, "audio", RingtoneManager.TYPE_RINGTONE).get(0).getAction());
        AudioItem missing = new AudioItem("gone.wav", "Gone", "", AudioItem.Type.AUDIO);
        assertEquals(RINGTONE + "ERROR", setSound(missing, "audio", RingtoneManager.TYPE_NOTIFICATION).get(0).getAction());
        // Neither failure inserts anything into the media store.
        assertTrue(MediaStoreStandIn.inserted.isEmpty());
    }
}
