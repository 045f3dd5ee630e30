/*
 * Acts on start commands (play, pause, stop, next, previous) and drives one MediaPlayer at a time.
 * Each play releases the old player, opens the new source and prepares it asynchronously, and
 * onPrepared starts playback. A static instance lets managers hand a freshly loaded playlist to a
 * play request still waiting for it. The state is held here, mirrored into the held playlist and
 * broadcast on every change. A web track already in the audio cache plays from its cached file.
 */
package quavonix.indie.rock.ws;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a {@link MediaPlayer}: asset tracks from the playlist's
 * folder, web tracks streamed. Every change is broadcast locally; at a track's end the playlist's
 * repeat and shuffle modes decide what plays next.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped covers both not yet started and failed. hasTrack treats only Playing and Paused as
     * having a loaded player.
     */
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "quavonix.indie.rock.ws.audio.action.";
    private static final String EXTRA_PREFIX = "quavonix.indie.rock.ws.extra.";
    private static final String BROADCAST_PREFIX = "quavonix.indie.rock.ws.broadcast.";

    /** The running service, told of playlists the managers load. */
    private static volatile AudioService instance;

    /** Where the next track starts, in milliseconds. */
    public int startPosition;

    /**
     * Bound to the main looper, so a playlist delivered from another thread is handled on the main
     * thread, as onStartCommand is.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Reported by getRepeatMode when no playlist is held. setRepeatMode also copies it onto the
     * held playlist.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean autoResume;
    /** Where the stopped track was stopped, and where the track being prepared starts. */
    private int stoppedPosition;
    /**
     * Start offset for the player being prepared, fixed in play and applied in onPrepared.
     */
    private int preparedStart;
    /**
     * True while the current web track plays from its cached file, which makes isStreaming false.
     */
    private boolean playingCachedCopy;
    /**
     * A play waiting for a playlist to load: the playlist's id and the track index. A null id
     * means nothing is waiting.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex = -1;

    /** A manager loaded a playlist: a play that waits for it starts now. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** A manager expanded a playlist: a play that waits for it starts now. */
    static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    /**
     * Loaded and expanded playlists both arrive here. The match runs on the main thread, so it
     * cannot interleave with onStartCommand setting the waiting fields. The wait is cleared before
     * play, so a second delivery does not restart the track. A delivery with an invalid index
     * leaves the wait in place.
     */
    private static void deliver(final Playlist delivered) {
        final AudioService service = instance;
        if (service != null && delivered != null) {
            service.handler.post(new Runnable() {
                public void run() {
                    if (delivered.id != null && delivered.id.equals(service.waitingPlaylistId)
                            && delivered.isValidIndex(service.waitingTrackIndex)) {
                        service.waitingPlaylistId = null;
                        service.setPlaylist(delivered);
                        service.play(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published for deliver. onDestroy clears it only if it still refers to this service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (getPlayAction().equals(action)) {
            // Defaults to the playlist's current index, or 0 when no playlist is held.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX",
                    playlist == null ? 0 : playlist.getCurrentIndex());
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // A request waits only when it carries both an id and a load intent and names a
            // playlist other than the held one. Any other request plays the index against the held
            // playlist.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The track belongs to a playlist this service does not hold: it plays once the
                // manager has loaded that playlist.
                waitingPlaylistId = playlistId;
                waitingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent was cancelled, nothing waits and the request is dropped.
                    waitingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The -1 check means there is no track to move to. Otherwise the playlist's new
            // current index is played.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.previous() != -1) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Without a playlist, or with an invalid index, nothing happens and nothing is broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Decided before currentItem is replaced. Example: with autoResume on, choosing again the
        // track stopped at 42000 ms starts it at 42000. Any other case starts at startPosition.
        int start = autoResume && item.isSameAs(currentItem) ? stoppedPosition : startPosition;
        // Once released and replaced, the old player's callbacks are ignored, because they fail
        // the mediaPlayer != player check.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "rock" and uri "a.mp3" open the asset "rock/a.mp3". An empty or
                // null folder uses the uri as it is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer keeps its own access to the data after setDataSource returns, so the
                // descriptor can be closed at once.
                descriptor.close();
                playingCachedCopy = false;
            } else {
                // A track downloaded into the audio cache plays from its copy there.
                File cached = new File(AudioCacheMap.pathFor(item.uri));
                playingCachedCopy = cached.exists();
                player.setDataSource(playingCachedCopy ? cached.getPath() : item.uri);
            }
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.unable_to_play, item.title));
            return;
        }
        // The state and the broadcasts go out before prepareAsync, so listeners see Preparing and
        // the new track index before the player can call back.
        preparedStart = start;
        setState(State.Preparing);
        broadcastNowPlaying();
        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores a callback from a player that has since been replaced or released.
        if (mediaPlayer != player) {
            return;
        }
        // Zero means play from the start, so no seek is made.
        if (preparedStart > 0) {
            player.seekTo(preparedStart);
        }
        player.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player || playlist == null) {
            return;
        }
        // Only the first track honours a custom start; every track that follows starts at 0.
        startPosition = 0;
        // The playlist's repeat and shuffle modes pick the next index. A result of -1 ends
        // playback with stop.
        if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED) != -1) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.unable_to_play, currentItem == null ? "" : currentItem.title));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    private void pause() {
        // Only a playing track pauses. A pause while preparing or stopped does nothing.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /**
     * Reached only from the paused branch of onStartCommand. The Paused state is set only by
     * pause, which runs with a live player.
     */
    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        // The position is saved only while a track is loaded, for autoResume. A second stop finds
        // no player and keeps the first position.
        if (player != null && hasTrack()) {
            stoppedPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Every change is mirrored into the held playlist and broadcast, with PLAYER_TYPE always 0.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist takes on the service's current state. Its repeat mode is left as the
     * playlist has it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.state = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing or paused on a track that comes from the web, not from the audio cache. */
    public boolean isStreaming() {
        return hasTrack() && currentItem.hasWebUri() && !playingCachedCopy;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean hasTrack() {
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public int getDuration() {
        // -1 when no track is loaded, so callers can tell "no value" from position 0.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks are ignored while preparing or stopped, and POSITION_CHANGED goes out only for a seek
     * that was made.
     */
    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** The title of the track in the player, or its address when it has none; empty when stopped. */
    public String getNowPlayingText() {
        if (currentItem == null || state == State.Stopped) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** When set, playing again the track that was stopped goes on from where it stopped. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Stored both here and on the held playlist. getRepeatMode prefers the playlist's value.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL when no playlist is held, because the service keeps no shuffle mode of its
        // own.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * All actions share one prefix, and onStartCommand matches incoming intents against these
     * getters.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
