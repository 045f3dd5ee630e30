/*
 * Drives the player service with the same start intents the audio screen sends, through Host, and
 * checks both its state getters and the local broadcasts it sends. setUp builds a fresh service
 * and a three-track playlist from the app's resource arrays for each test. It also starts
 * collecting five broadcast actions into heard, so later assertions can index into the broadcasts
 * in the order they arrived. Host gives every media source a 3000 ms duration, which is why
 * playToTheEnd idles just past that. The last two tests call Playlist directly to check its
 * shuffle, bounds and equality rules without the service.
 */
package quavonix.indie.rock.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The player service, driven by the intents the audio screen sends, and the playlist rules it uses. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Extras and broadcast actions are these prefixes plus a short name, such as EXTRA +
     * "TRACK_INDEX".
     */
    private static final String EXTRA = "quavonix.indie.rock.ws.extra.";
    private static final String BROADCAST = "quavonix.indie.rock.ws.broadcast.";

    private Host host;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver Host.listen registers, so it grows as broadcasts are delivered during
     * send and idle.
     */
    private List<Intent> heard;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        playlist = new Playlist.PlaylistExpander(host.app).fromResources(host.app, R.array.Audio536170_track_files,
                R.array.Audio536170_track_titles, R.array.Audio536170_track_descriptions,
                R.array.Audio536170_track_types).build();
        service.setPlaylist(playlist);
        heard = host.listen(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED",
                BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED", BROADCAST + "ERROR");
    }

    /**
     * A negative trackIndex sends the intent with no TRACK_INDEX extra, as pause, next, previous
     * and stop do here.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        host.app.startService(intent);
        // Without run the intent would only be queued; run hands it to onStartCommand and delivers
        // the resulting broadcasts.
        host.run();
    }

    /**
     * Keeps only the STATE extra of each STATE_CHANGED broadcast, in arrival order, and skips
     * every other action.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    private void playToTheEnd() {
        // 3100 ms is 100 ms past the 3000 ms duration Host reports, so the current track's
        // completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Feedback Loop", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals(List.of("Preparing", "Playing"), states());
        // Index 1 is the broadcast right after the first state change; it must carry the title.
        assertEquals("Feedback Loop", heard.get(1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        service.seekTo(1500);
        host.idle();
        assertEquals(1500, service.getCurrentPosition());
        // The seek's own broadcast is the newest one heard and carries the new position.
        assertEquals(1500, heard.get(heard.size() - 1).getIntExtra(EXTRA + "SEEK_POSITION", 0));

        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Basement Tape", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        // Two steps back from index 2 land on index 0; with repeat off, previous does not wrap.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // A tap on another row while paused: the screen marks it, and it plays instead of the paused one.
        send(service.getPauseAction(), -1);
        playlist.setCurrentIndex(2);
        send(service.getPlayAction(), 2);
        assertEquals("Basement Tape", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", service.getNowPlayingText());
        // The playlist's own state field follows the service's Stopped state.
        assertEquals(AudioService.State.Stopped, playlist.state);
    }

    @Test
    public void repeatDecidesWhatFollowsAFinishedTrack() {
        // Index 2 is the last of three tracks, so its completion shows what the repeat mode does
        // at the end of the list.
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // Repeat off: the last track ends the list.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playToTheEnd();
        // ALL_TRACKS wraps from the last index back to 0 and keeps playing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        // ONE_TRACK replays index 0 instead of advancing.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // A manual next leaves the repeated track.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aMissingAssetIsReportedAsAnError() {
        // Pointing the playlist at a folder that does not exist makes index 0's asset unreadable;
        // the error text names the track's title.
        playlist.folder = "nowhere";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        Intent error = heard.get(heard.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("Unable to play Garage Hum", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeStartingOver() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The shuffle starts from index 1, so the next two manual steps must reach 0 and 2 in some
        // order.
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(1);
        visited.add(playlist.next(Playlist.AdvanceReason.MANUAL));
        visited.add(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(Set.of(0, 1, 2), visited);
        // The third step, under ALL_TRACKS, comes back to the starting track.
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        // At either end with repeat off, previous and next return -1 and leave the current index
        // where it was.
        assertEquals(-1, playlist.previous());
        playlist.setCurrentIndex(2);
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void sameMeansTheSameIdAndSameTracksTheSameAddressesInOrder() {
        Playlist rebuilt = new Playlist.PlaylistExpander(host.app).fromResources(host.app, R.array.Audio536170_track_files,
                R.array.Audio536170_track_titles, R.array.Audio536170_track_descriptions,
                R.array.Audio536170_track_types).build();
        // Two lists built from the same resources count as the same exactly when they carry a
        // non-null id.
        assertTrue(rebuilt.isSame(playlist) == (rebuilt.id != null));
        assertTrue(rebuilt.hasSameTracks(playlist));
        // matches is expected false here even though the tracks are equal.
        assertFalse(rebuilt.matches(playlist));

        // The same three files in reverse order: every title is shared, but the order is not.
        Playlist other = new Playlist.PlaylistExpander("other", "Other")
                .expand(new String[]{"track03.wav", "track02.wav", "track01.wav"}, new String[]{"Basement Tape",
                        "Feedback Loop", "Garage Hum"}, new String[3], new String[3]).build();
        assertFalse(other.isSame(playlist));
        assertFalse(other.hasSameTracks(playlist));
        // Item 0 of the resource list, track01.wav, sits at index 2 in the reversed list.
        assertEquals(2, other.indexOf(playlist.getItem(0)));
        assertEquals(0, other.indexOfUri("track03.wav"));
        assertNotEquals(-1, other.indexOfUri("track02.wav"));
    }
}
