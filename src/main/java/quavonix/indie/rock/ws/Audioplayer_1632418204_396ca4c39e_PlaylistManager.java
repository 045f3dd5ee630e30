/*
 * Loads, expands and saves playlists on the service's worker thread, reporting each outcome as a
 * local broadcast and keeping a status name in shared preferences so that static helpers can query
 * it from other components. Each action in onHandleIntent sets a status first, then runs
 * loadPlaylist, the expander or savePlaylist, and ends with a broadcast. The static
 * currentPlaylist is shared: a load or an expansion replaces it, while expand and save read it.
 * Cancel intents are intercepted in onStartCommand, which runs on the main thread, so they can
 * stop the storage or expander that the worker is still using. The broadcaster is set in onCreate
 * and must exist before any broadcast.
 */
package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass to manage playlist related tasks
 * in a background thread.
 */
public class Audioplayer_1632418204_396ca4c39e_PlaylistManager extends IntentService {
    /**
     * The action strings all begin with getActionPrefix(), and onHandleIntent and onStartCommand
     * compare them with equals.
     */
    private static final String ACTION_LOAD = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.broadcast.ERROR";

    /**
     * The status is stored under STATUS_KEY as an enum constant name, and getStatus parses it back
     * with valueOf.
     */
    private static final String PREFS_NAME = "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Error and not-loaded broadcasts carry the status name under this key, so a receiver can tell
     * the cause apart, for example STALE from NOT_FOUND.
     */
    private static final String EXTRA_STATUS = "quavonix.indie.rock.ws.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "quavonix.indie.rock.ws.PlaylistManager.extra.FILENAME";
    /**
     * createLoadIntent stores 0 here, which turns the age check off; an intent without this extra
     * gets the one-day default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.indie.rock.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.indie.rock.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four string-array resource ids are read without condition during an expansion, so an
     * expand intent has to supply all of them.
     */
    private static final String EXTRA_FILES_RES_ID = "quavonix.indie.rock.ws.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "quavonix.indie.rock.ws.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.indie.rock.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.indie.rock.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "quavonix.indie.rock.ws.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This field is static, so it outlives a single service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * It is volatile because the worker thread writes it while onStartCommand and onDestroy read
     * it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * It holds the storage of the current load or save so that a cancel can reach it from the main
     * thread.
     */
    private volatile Playlist.PlaylistStorage ps;
    private volatile Playlist.PlaylistExpander pe;
    private LocalBroadcastManager broadcaster;
    /**
     * This flag is set only by onStartCommand and belongs to this instance; a new instance starts
     * with false.
     */
    private volatile boolean cancelled;

    public Audioplayer_1632418204_396ca4c39e_PlaylistManager() {
        super("Audioplayer_1632418204_396ca4c39e_PlaylistManager");
        // UNKNOWN exists only in memory here and is not written to the preferences until setStatus
        // is called.
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return "quavonix.indie.rock.ws.Audioplayer_1632418204_396ca4c39e.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component targets this service, and the intent is meant to be passed to
        // startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1632418204_396ca4c39e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of zero disables the age check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, a stale file, a missing file or an I/O error; the status is
     * set for each case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist p = null;
        // The storage goes into the field before loading so that a cancel arriving during load can
        // set its state to CANCELLED.
        this.ps = new Playlist.PlaylistStorage();
        if (this.ps != null) {
            try {
                // Captured before the load so slow reading does not add to the measured age. For
                // example, now=10000 and timestamp=4000 give age 6000.
                long now = System.currentTimeMillis();
                this.ps.load(this, filename);
                // A cancelled load without an error leaves the status at LOADING, and
                // onHandleIntent then reports CANCELLED_LOADING.
                if (!this.ps.isCancelled() && !this.ps.hasError()) {
                    // if maxAgeMilliSecs is <= 0, the check is ignored
                    // if maxAgeMilliSecs is > 0, the age of the file must be between zero (0) and maxAgeMilliSecs.
                    // the age of the file is calculated by subtracting the time the file was last modified
                    // from the current time.
                    long age = now - this.ps.timestamp;
                    // With a max of 86400000, an age of 6000 passes. A timestamp later than now
                    // gives a negative age, which fails whenever the max is above zero.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        p = this.ps.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        // the file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.ps.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first or it would never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before ps is replaced, so onStartCommand and onDestroy see SAVING and
            // leave this storage alone.
            setStatus(PlaylistStatus.SAVING);
            this.ps = new Playlist.PlaylistStorage(playlist);
            if (this.ps != null) {
                try {
                    this.ps.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // The early return keeps a successful save from reaching the error status and
                    // broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // The result is UNKNOWN when nothing has been stored yet. A stored string that is
                // not a constant name would make valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory copy serves this instance's cancel checks, and the persisted copy serves
        // other components through getStatus.
        this.status = newStatus;
        saveStatus(STATUS_KEY, this.status);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a receiver of the broadcast that follows already
                // sees the new status through getStatus.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent along, so callers have to call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING also counts as loading, so this is true during both actions.
        return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = getStatus(context);
        return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1632418204_396ca4c39e_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled; a load is stopped by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.ps != null) { // do not cancel the saving of a playlist!
            if (this.ps.isRunning() || this.ps.isPending()) {
                this.ps.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
        }
        if (this.pe != null) {
            if (this.pe.isRunning() || this.pe.isPending()) {
                this.pe.cancel();
            }
        }
        // super.onDestroy runs last, after the running jobs have been told to stop.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands queued intents to this method one at a time on a single worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // maximum age of the playlist file = 1 day (= 24 * 60 * 60 * 1000 milliseconds)
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // An empty or missing filename fails at once, without creating storage.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel can arrive while loadPlaylist runs, so all three cancel sources are
                    // checked after it returns.
                    if (this.cancelled || (this.ps != null && this.ps.isCancelled()) || (this.pe != null &&
                            this.pe.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // This covers STALE, NOT_FOUND and ERROR_LOADING, and the status extra
                        // says which one it was.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // A local snapshot keeps the expansion on one playlist even if the static field is
                // replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // getStringExtra can return null, and "".equals(null) is false, so a null
                    // filename still reads the save flag; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }
                    // This covers a cancel that was taken before the expansion started.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        // Reported once: the checks below would report it again.
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.pe = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (this.pe != null) {
                                // The expander combines these four arrays with the source
                                // playlist's metadata copied below.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                this.pe.artist = sourcePlaylist.artist;
                                this.pe.genre = sourcePlaylist.genre;
                                this.pe.description = sourcePlaylist.description;
                                this.pe.imageUrl = sourcePlaylist.imageUrl;
                                p = this.pe.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand is checked before the result, so a cancelled
                    // expansion is reported as cancelled even if it produced a playlist.
                    if (this.pe != null && this.pe.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast,
                            // and AudioService has already been told.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reads the static currentPlaylist, so with no loaded or expanded
                // playlist this action ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, which lets a cancel act while
     * onHandleIntent is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.status != PlaylistStatus.SAVING && this.ps != null) { // do not cancel the saving of a playlist!
                    this.ps.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (this.pe != null) {
                    this.pe.cancel();
                }
                // stopSelf leads to onDestroy, which repeats the cancel checks on the storage and
                // the expander.
                this.stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
