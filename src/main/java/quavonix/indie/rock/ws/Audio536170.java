/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and hands playback to AudioService and downloaded-file bookkeeping to
 * AudioCacheService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio536170_PlaylistManager to load or expand it. onStart binds both services and registers
 * three local-broadcast receivers, and onStop undoes all of that. Service connections and
 * receivers then reconcile the shared `playlist`, `audioService` and `audioCacheService` fields
 * and refresh the controls. Shuffle and repeat choices are stored in shared preferences and read
 * back through getEffectiveShuffleMode and getEffectiveRepeatMode. Track-info dialogs and a chain
 * of two permission checks for setting ringtones complete the screen.
 */
package quavonix.indie.rock.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({"deprecation", "ConstantConditions"})
public class Audio536170 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.ContextMenuListener {

    // Receives the player service's broadcasts between onStart and onStop. Each broadcast is
    // ignored unless the service holds this screen's playlist, so playback started from another
    // list never moves these controls.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which branch runs, and each branch reads only its own extras.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            // The extra must hold the name of an AudioService.State constant, because Enum.valueOf
            // throws when the name is null or unknown.
            if ("quavonix.indie.rock.ws.broadcast.STATE_CHANGED".equals(action)) {
                String savedState = intent.getStringExtra("quavonix.indie.rock.ws.extra.STATE");
                switch (AudioService.State.valueOf(savedState)) {
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // the next refresh looks the bar up again.
                        if (seekBar == null)
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // statusText mirrors the title shown on screen. A stopped player blanks
                        // the title, unless the title already reads the no-track text, which is
                        // left as it is.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text at once and resets position and
                        // time to zero before the duration is known.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing re-reads the duration and position from the service, which also
                        // restarts the once-a-second progress updater.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking of the current-time view. Every other state
                        // calls resetTitleBlink, which stops the blink and leaves the view
                        // visible.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so that their play-state marks follow the new state. This
                // relies on recyclerView having been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.indie.rock.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as getDuration, which refreshPlaybackState
                    // sets as the bar's maximum, so progress and maximum stay comparable.
                    int position = intent.getIntExtra("quavonix.indie.rock.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("quavonix.indie.rock.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quavonix.indie.rock.ws.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text falls back to the no-track string, so the
                // title line is never left blank by this branch.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // a stopped player keeps its cleared title
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null) {
                        // When the title already reads the no-track text, the incoming text
                        // replaces it even though the player is stopped.
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("quavonix.indie.rock.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.indie.rock.ws.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title unchanged. Otherwise the error text
                // takes the title's place until the next state or text broadcast.
                String errorMessageFromAudioService = intent.getStringExtra("quavonix.indie.rock.ws.extra.ERROR_MESSAGE");
                if (errorMessageFromAudioService != null) {
                    setTrackTitle(errorMessageFromAudioService);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives the results of the load and expand requests that loadPlaylist and expandPlaylist
    // start. The playlist itself comes from Audio536170_PlaylistManager.getCurrentPlaylist, not
    // from the broadcast's extras.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before `playlist` is replaced. It is false when no service is
                // bound, or when the service holds a list that is not the old one. It stays true
                // when the service holds this screen's list or no list.
                boolean oldIsCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)))
                    oldIsCurrent = false;
                // The modes are read before the swap, because the loaded list may carry other
                // values. They are written onto the new list so the user's choices survive a
                // reload.
                Playlist.RepeatMode currentRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio536170_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentMode;
                    // syncServicePlaylist moves the service's current track onto the new list
                    // before the adapter is refreshed, so the highlighted row matches what is
                    // playing.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // The freshly loaded list is sent back to the playlist manager with a SAVE
                    // request.
                    savePlaylist();
                    if (oldIsCurrent) {
                        // Only when the old list was the service's own does the service get the
                        // new instance, with playback restarting at the track's beginning.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();
                    // refreshPlaybackState does not restart the blink, so a paused player gets it
                    // back here after the reload.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved copy could not be loaded, the list is rebuilt from the resource
                // arrays by an expand request, which also starts the refresh progress.
                expandPlaylist();
            } else if ("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as PLAYLIST_LOADED but saves nothing here, because
                // expandPlaylist asks the manager to save after expanding. It also ends the
                // refresh progress whether or not a list arrived.
                boolean oldIsCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)))
                    oldIsCurrent = false;
                Playlist.RepeatMode currentRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode currentMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio536170_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (oldIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING acts: it
                // collapses the refresh progress so the spinner does not run forever after a
                // failed expand.
                String statusString = intent.getStringExtra("quavonix.indie.rock.ws.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.indie.rock.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quavonix.indie.rock.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Runs in the background once each time the cache service connects. It brings each playlist
    // item's cache record into line with the files on disk and with what the player is doing. It
    // returns Boolean true when any record changed. The caller must set `activity` before execute,
    // and onStop cancels the task.
    final class CacheSyncTask extends AsyncTask {
        Audio536170 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false, so the list is not redrawn.
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // Storage and download availability are read once per run rather than once per
                // item.
                boolean storageAvailable = NetworkChecker.canAccessStorage();
                boolean canDownload = NetworkChecker.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // isCurrentItem is only used together with isCurrentPlaylist, so the empty
                    // placeholder's result has no effect when the service plays another list.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so a cancel from onStop ends the loop
                    // at the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record flagged as downloaded whose file is gone, or whose
                                    // storage cannot be read, loses its flag.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.ItemState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.ItemState cacheState = cacheItem.state;
                                // Queued items are handed to the download queue again when
                                // downloading is possible. Live streams and items that cannot be
                                // downloaded are skipped.
                                if (canDownload && (cacheState == CacheItem.ItemState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                        activity.audioCacheService.queueDownload(playlistItem.uri);
                                } else if ((cacheState == CacheItem.ItemState.PLAYING) || (cacheState == CacheItem.ItemState.STREAMING)) {
                                    // A PLAYING or STREAMING mark on any item that is not the
                                    // service's current track of this list is turned into STOPPED.
                                    if ((!isCurrentPlaylist) || (!isCurrentItem)) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves its record as it
                            // was.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.ItemState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service bound, only the file-presence checks run and no
                    // playback marks are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // Both `continue` statements skip the `modified = true` at
                                        // the end. For example, a downloaded record whose file
                                        // exists changes nothing and causes no redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.ItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.ItemState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObject) {
            // doInBackground returns a boxed boolean, so this cast always matches.
            Boolean result = (Boolean) resultObject;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if ((!isCancelled()) && (result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    // Set only through setTrackTitle. It is saved in onSaveInstanceState and shown again by
    // onCreate after recreation.
    private String statusText;
    private View trackInfoView;
    // These fields hold the contents of the track-info dialog (id 2). They are filled before
    // showDialog(2), read by onPrepareDialog, and saved across recreation so the dialog shows the
    // same text.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // The item whose info is being fetched while the progress dialog (id 3) shows. It is set
    // before showDialog(3) and cleared when the fetch ends or is cancelled.
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    // Holds the URI of the last stream whose metadata fetch failed. isNewHtml compares against it
    // so that stream is not queried again. It is volatile because the failure callback writes it.
    volatile String lastBadHtml;
    // True when the resource arrays describe a playlist that the playlist manager must expand. It
    // keeps the refresh action, the save in onStop and the reload in onRestart.
    private boolean playlistExpandable;
    // Set in onCreate only for a fresh launch that did not come from a notification. It starts
    // track 0 once, when both list and service are ready, and is then cleared.
    private boolean startPlaybackOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    // Records a refresh-progress request made before the options menu existed. onCreateOptionsMenu
    // applies it once the refresh item is available.
    private boolean startProgressWhenReady;
    // Keeps the refresh item in the options menu. It is set for expandable playlists and saved
    // across recreation.
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheInterface adHelper;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int swatchColor;
    // -1 means the toolbar theme has not been looked up yet. onCreate resolves it once.
    int toolbarThemeId = -1;
    private static boolean initialized = true;
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private int displayRotation = -1;
    // Index of a track to start automatically, taken from the launching intent. -1 means none. It
    // is cleared as soon as it has been used.
    private int autoPlayIndex = -1;
    private Toast toast = null;
    // Placeholder colours, replaced by applyThemeColors during onCreate.
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    // serviceBound is set once the player service connects. bindingPending covers the time between
    // bindService and that callback, so onStart does not bind twice and onStop still unbinds.
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    // Remember which sound type and row a ringtone request is for while permission screens or
    // dialogs are showing. -1 means no request is pending.
    private int pendingRingtoneType = -1;
    private int pendingItemPosition = -1;
    private PlaybackType playbackType = PlaybackType.STREAM;

    // Each run flips the current-time view between visible and invisible, which makes a paused
    // time display blink. resetTitleBlink stops it and leaves the view visible.
    private Blinker titleBlinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Moves the bar and time text to the service's position, then posts itself again after 1000 ms
    // for as long as the service reports playing. A position of -1 shows "0:00".
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int curTime = audioService.getCurrentPosition();
                if (curTime != -1) {
                    seekBar.setProgress(curTime);
                    setCurrentTimeText(TimeFormat.format(curTime));
                } else {
                    seekBar.setProgress(curTime);
                    setCurrentTimeText("0:00");
                }
                // Scheduling stops once playback stops, and refreshPlaybackState starts the
                // updater again when playback resumes.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Gets the player service from the LocalBinder, refreshes the controls, and then works out
        // which playlist object the screen and the service share.
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackState();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds the same list, the screen adopts the service's
                // instance so both see one current index and state. When the service has no list
                // or an empty one, the screen's list is handed over. A different non-empty list is
                // left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A requested index takes precedence over the start-on-load default. Both are
                // cleared afterwards, so a later reconnect does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache at its record file and passes the screen's own cache file name to
        // mergeAndDelete. Only after that does the sync task start, so it reads the records
        // produced by these calls.
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio536170_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio536170.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            adHelper = null;
        }
    };

    // Rebuilds the playback controls from the service's state. The seek bar is looked up again
    // because onStop drops it. Without a service, or while the service plays another list,
    // everything is reset to zero and the no-track title.
    private void refreshPlaybackState() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            if ((this.audioService == null) || (!isPlayingCurrentPlaylist())) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is written only when no title has been shown yet or the
                    // no-track text is showing, so a title that came from a broadcast is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int curTime = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (curTime != -1) {
                        this.seekBar.setProgress(curTime);
                        currentTime = TimeFormat.format(curTime);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int total = this.audioService.getDuration();
                    // A duration of -1 shows "0:00". Any other value is formatted with the same
                    // TimeFormat as the position.
                    setTotalTimeText(total != -1 ? TimeFormat.format(total) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. A drag by the user moves playback
                // only while the service plays this list, but the time text follows the thumb in
                // every case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }


    // The playlist goes to the manager through its static setCurrentPlaylist before the service
    // starts. The intent carries only the file name.
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.SAVE", null, this, Audio536170_PlaylistManager.class);
        intent.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.FILENAME", "Audio536170_playlist.json");
        Audio536170_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Both the blinker and the time view must exist. Otherwise nothing changes, which covers calls
    // made before the controls are inflated.
    private void resetTitleBlink() {
        if ((this.titleBlinker != null) && (this.timeCurrentView != null)) {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a row that is no longer bound to an item, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    // The menu item's group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    // track info) and its item id carries the playlist index. For example, sharing row 5 adds
    // group 4, id 5, and onContextItemSelected switches on the group.
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int indexFromAdapter) {
        if ((this.playlist == null) || (!this.playlist.isValidIndex(indexFromAdapter))) return;

        AudioItem audioItem = this.playlist.getItem(indexFromAdapter);

        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, indexFromAdapter, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone radio, because hasPhoneService is false when
        // the device reports no phone type.
        if ((this.ringtoneEnabled) && (hasPhoneService())) {
            contextMenu.add(1, indexFromAdapter, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, indexFromAdapter, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, indexFromAdapter, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            contextMenu.add(4, indexFromAdapter, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio536170_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to the parent screen is offered only while the "material" theme is
        // enabled.
        return themeHelper.isThemeEnabled(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. When the permission is now granted, the stored request
        // goes on to the storage-permission step. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRingtoneType != -1) && (this.pendingItemPosition != -1))
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingItemPosition);
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        // Play hands the screen's list to the service and starts at the list's current index, or
        // at 0 when there is no list. Without a bound service the tap does nothing.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = 0;
                if (this.playlist != null)
                    trackIndex = this.playlist.getCurrentIndex();
                intent.putExtra("quavonix.indie.rock.ws.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("quavonix.indie.rock.ws.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next are sent to the service only while it plays this list. Otherwise
            // only the list's own cursor moves and the rows are redrawn to show the new current
            // track.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes based on the stored mode, not on
            // the list's field.
            if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, and each step
            // shows a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index. -1 means no row, and the call is passed to the base
        // class.
        int id = item.getItemId();
        if (id == -1) return super.onContextItemSelected(item);
        Intent serviceIntent;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm all need two grants in turn: the system
            // write-settings permission first, then storage, which is handled inside
            // setRingtoneWithPermission. The menu type travels along as the request type.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }
                return true;
            case 4: {
                // share
                Intent intent = null;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem currentItem = this.playlist.getItem(id);
                        if (currentItem != null) {
                            // formatNowPlaying builds the shared text. The app name is used only
                            // when it returns an empty string.
                            String shareText = this.formatNowPlaying(currentItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, this.toolbarThemeId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            case 6:
                // track info
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingItem to decide which fetch to start.
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // download, then play when finished
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // PendingIntents with equal intents and equal request codes would
                        // otherwise be the same object and overwrite each other's extras.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("quavonix.indie.rock.ws.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("quavonix.indie.rock.ws.extra.TRACK_INDEX", id);
                        playIntent.putExtra("quavonix.indie.rock.ws.extra.PLAYER_TYPE", 0);
                        if (this.playlist != null)
                            playIntent.putExtra("quavonix.indie.rock.ws.extra.PLAYLIST_ID", this.playlist.id);
                        playIntent.putExtra("quavonix.indie.rock.ws.extra.PLAYLIST_MANAGER_PREFIX", Audio536170_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("quavonix.indie.rock.ws.extra.TITLE", title);
                        // The play intent also carries a PendingIntent that reloads the saved
                        // playlist file, so the service can rebuild the list after the download
                        // completes.
                        Intent loadIntent = Audio536170_PlaylistManager.createLoadIntent(this, "Audio536170_playlist.json");
                        playIntent.putExtra("quavonix.indie.rock.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent intentForService = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (intentForService != null) {
                            // With the cache service bound, the download is asked for directly.
                            // Otherwise the cache service is started with the same URI, the
                            // autoplay flag and the play intent as extras.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, intentForService);
                            } else {
                                serviceIntent = new Intent("quavonix.indie.rock.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("quavonix.indie.rock.ws.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("quavonix.indie.rock.ws.extra.AUTOPLAY_INTENT", intentForService);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:
                // download only
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Download only: queued directly on a bound cache service, or sent as a
                        // start intent with autoplay false.
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent("quavonix.indie.rock.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("quavonix.indie.rock.ws.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null)) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            // Both play entries start the selected row as the current track through playTrack.
            case 15:
                this.playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    // Pause and stop act only when the row is the service's current track in this
                    // same list. Any other row makes the entry do nothing.
                    boolean isCurrentFile = (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id));
                    if (isCurrentFile) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentFile = (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id));
                    if (isCurrentFile) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(serviceIntent);
                    }
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean isCurrentFile = (this.playlist.isSame(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(id));
                    boolean shouldUpdate = false;
                    // For the current track, playback seeks to 0 and the cached size is reset. For
                    // any other row only the cached size is reset, and that needs the bound cache
                    // service. The rows are redrawn when either case ran.
                    if (isCurrentFile) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(id), 0);
                        }
                        shouldUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(id), 0);
                        shouldUpdate = true;
                    }
                    if (shouldUpdate) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        // Deletion goes straight to a bound cache service, or is sent as a DELETE
                        // start intent when the service is not bound.
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent("quavonix.indie.rock.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);

        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio536170_activity_title);
        // The music controls are inflated from a stub. When inflation returns nothing, the stub is
        // hidden so no empty area is left.
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is assumed to exist from here on. Receivers and click handlers call its
        // getAdapter without a null check.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.toolbarThemeId == -1) {
            this.toolbarThemeId = AppTheme.getThemeId(this);
        }
        boolean restoringTrackInfo = false;
        // A non-null bundle means recreation: the track-info fields, title, refresh flags and
        // expandable flag are restored. A pending track-info item also counts as restoring track
        // info.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no track is requested. A restored activity does
            // not read it again, so a rotation does not restart the track.
            if (bundle == null)
                this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        boolean startPlayback = false;
        // Only a fresh launch that did not come from the notification may start playback by
        // itself. For example, a rotation brings a bundle, so playback is not restarted.
        if ((bundle == null) && (!fromNotification)) {
            startPlayback = true;
        }
        this.startPlaybackOnLoad = startPlayback;
        // When no load is running, an expandable list is requested from the playlist manager with
        // a one-day age limit, or with 0 while track info is showing or being restored. A list
        // that does not need expanding is built at once from the four resource arrays and shown.
        if (!Audio536170_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536170_track_types, R.array.Audio536170_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                if ((!this.showingTrackInfo) && (!restoringTrackInfo))
                    maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander newExpander = new Playlist.PlaylistExpander(this);
                newExpander.name = "Audio536170/playlist_0";
                Playlist.PlaylistExpander expander = newExpander.fromResources(this, R.array.Audio536170_track_files, R.array.Audio536170_track_titles, R.array.Audio536170_track_descriptions, R.array.Audio536170_track_types);

                expander.kind = Playlist.Kind.AUTOMATIC;
                expander.shuffleMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // A load is already running, so its result will arrive through PlaylistManagerReceiver
            // once onStart registers it. Only the flags are recomputed on a fresh start, and the
            // spinner is shown if an expand is running.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536170_track_types, R.array.Audio536170_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio536170_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display;
        // remember the current display rotation
        display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent colour from the toolbar theme, because no
        // swatch is known yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position. Closing the dialog by OK or by
                // cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog rather
                // than dismissing it, so it is not brought back when the activity is recreated.
                // With no task running, the cancel changes nothing here.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar when enabled and removed from the menu otherwise.
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for lists that need expanding. Keeping its reference lets
        // startRefreshProgress and stopRefreshProgress expand and collapse its action view. A
        // progress request stored earlier is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info fetch is cancelled and the service reference dropped. The binding itself was
        // already released in onStop.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode newRepeat = null;
        Playlist.ShuffleMode newShuffle = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expand request so the rebuilt list can
                // return to it through restoreListPosition.
                saveListPosition();
                this.expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // While the service has a track, the share text is the listening_to string with
                // its now-playing text, plus the track's web URI after a space. For example,
                // "Song" with a web URI gives the formatted "Song" text followed by " " and the
                // URI.
                if ((this.audioService != null) && (this.audioService.hasTrack())) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasWebUri())) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppTheme.getAppName(this, this.toolbarThemeId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                newShuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffle, null);
                break;
            case R.id.shuffle_mode_off:
                newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffle, null);
                break;
            // The repeat choices need a loaded playlist. Without one they are not marked as
            // handled and go on to the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeat, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the list position even if the process ends before onStop.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every optional section (artist, album, year, stream info, description) hides its
            // heading, rule and text when the value is null or empty, and shows them with the
            // value otherwise. The title falls back to the no-title string.
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist == null) || (this.trackInfoArtist.length() <= 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);

                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }

                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum == null) || (this.trackInfoAlbum.length() <= 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);

                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }

                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear == null) || (this.trackInfoYear.length() <= 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);

                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }

                    }

                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast == null) || (this.trackInfoShoutcast.length() <= 0)) {
                        if (shoutCastHeading != null)
                            shoutCastHeading.setVisibility(View.GONE);
                        if (shoutCastLine != null)
                            shoutCastLine.setVisibility(View.GONE);
                        if (shoutCastText != null)
                            shoutCastText.setVisibility(View.GONE);

                    } else {
                        if (shoutCastHeading != null)
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        if (shoutCastLine != null)
                            shoutCastLine.setVisibility(View.VISIBLE);
                        if (shoutCastText != null) {
                            shoutCastText.setText(this.trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }

                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription == null) || (this.trackInfoDescription.length() <= 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);

                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll position is applied in a posted runnable, because the
                                // ScrollView has not laid out the new description text yet.
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }

                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream asks the Shoutcast metadata task for its info, unless its URI is
                // the one recorded in lastBadHtml. In that case the dialog shows the empty
                // metadata at once and no request is made.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask icyStreamTask = new ShoutcastInfoTask(new StreamInfoListener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onStreamInfoFailed() {
                                // The failed URI is recorded, so the next info request for the
                                // same stream skips the network and returns empty metadata
                                // straight away.
                                lastBadHtml = item.uri;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        });
                        this.pendingTask = icyStreamTask;
                        icyStreamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoListener trackInfoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final String title, final String artist, final String album, final String year) {
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // A bundled asset is read through a file descriptor. Any other URI is handed to
                // the remote info task.
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist.folder;
                        // The asset path joins the playlist folder and the item URI. For example,
                        // folder "music" and "a.mp3" give "music/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                this.pendingTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item, for example after the fetch was cancelled, the dialog removes
            // itself. The removal is posted because it cannot happen while the dialog is being
            // prepared.
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // The submenus show radio checks for the stored shuffle and repeat modes each time
                // the menu opens. Any repeat mode other than the two named ones checks the "off"
                // entry.
                MenuItem checkedShuffleItem = shuffleSubMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedShuffleItem != null) {
                    checkedShuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedRepeatItem = repeatSubMenu.findItem(checkedRepeatId);
                if (checkedRepeatItem != null)
                    checkedRepeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1, 2 and 3 become the ringtone, notification and alarm sound types.
            case 1:
                // A grant continues with the row stored in pendingItemPosition. The pending fields
                // are cleared afterwards whether permission was granted or denied.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(this.pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back, an expandable list follows the manager's last status: EXPANDED asks
        // for a new expand, SAVED reloads the saved copy with a one-day limit, and any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio536170_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the mark again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved as a parcelable so a recreated activity can run its info fetch again
        // through onPrepareDialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it shows. Otherwise no
        // value is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback type is read from preferences on each start, so changes made elsewhere take
        // effect when the user returns.
        this.playbackType = PodcastPreferences.getPlaybackType(this);
        // Binding is attempted once per start. bindingPending blocks a second attempt until the
        // connection arrives or onStop unbinds.
        if ((!this.serviceBound) && (!this.bindingPending)) {
            this.bindingPending = true;
            Intent intent = new Intent("quavonix.indie.rock.ws.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quavonix.indie.rock.ws.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache binding flag keeps bindService's result, so a failed bind is tried again
            // on the next start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is created and registered only when absent. onStop unregisters it and sets
        // the field to null, which keeps registration and removal paired.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("quavonix.indie.rock.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.indie.rock.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.indie.rock.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.indie.rock.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.indie.rock.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }
        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("quavonix.indie.rock.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.indie.rock.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }
        // The controls are refreshed at the end. Until the player service connects they show the
        // no-track state, unless a service from an earlier start is still referenced.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless a save is already running.
        if ((this.playlistExpandable) && (!Audio536170_PlaylistManager.isSaving(this)))
            savePlaylist();
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still on its way, or one whose service disconnected, is unbound too.
        if (this.serviceBound || this.bindingPending) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindingPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again. The refresh spinner is
        // collapsed because the receivers that would end it are gone.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 means no swatch colour, so the controls keep their background. The
        // foreground colour is passed on, and there too -1 means the colour comes from the theme.
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.swatchColor);
        }
        applyThemeColors(foregroundColor);

    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Builds a share line from an item: the title, with artist, album and year in brackets, then
    // the URI for web items. For example, "Song" by "Band" on "Live" gives "Song (Band, Live)".
    // Without a title, only the URI is used. The result is always wrapped in the listening_to
    // string.
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private void setRingtoneWithPermission(int ringtoneType, int itemPosition) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemPosition = itemPosition;
        // Without storage permission, the request code passed on is the menu type (1 to 3), so
        // onRequestPermissionsResult can map it back to a sound type. When a rationale is due, a
        // confirm dialog shows first and only OK asks the system.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Anything other than positive drops the pending ringtone
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio536170.this.pendingRingtoneType = -1;
                                        Audio536170.this.pendingItemPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio536170.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio536170.this.pendingRingtoneType);
                                        break;
                                    default:
                                        Audio536170.this.pendingRingtoneType = -1;
                                        Audio536170.this.pendingItemPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                Audio536170.this.pendingRingtoneType = -1;
                                Audio536170.this.pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            return;
        }
        // Menu types 1, 2 and 3 map to the ringtone, notification and alarm sound types, matching
        // getSoundTypeName.
        switch (ringtoneType) {
            case 1:
                setRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Pending values are cleared after an immediate grant too, so a later onActivityResult
        // with code 50 does not repeat the request.
        this.pendingRingtoneType = -1;
        this.pendingItemPosition = -1;
    }

    // Opens the system page where the user allows this package to modify system settings. The
    // result comes back to onActivityResult with code 50. Cancel or back clears the pending
    // request.
    private void requestWriteSettingsPermission(int ringtoneType, int itemPosition) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio536170.this.pendingRingtoneType = -1;
                                Audio536170.this.pendingItemPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.indie.rock.ws"));
                                Audio536170.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio536170.this.pendingRingtoneType = -1;
                                Audio536170.this.pendingItemPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio536170.this.pendingRingtoneType = -1;
                        Audio536170.this.pendingItemPosition = -1;
                    }
                });
    }

    // The playlist manager loads the saved JSON file and reports through the PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcasts, which PlaylistManagerReceiver handles.
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent(
                "quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.LOAD",
                null, this, Audio536170_PlaylistManager.class);
        intent.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.FILENAME",
                "Audio536170_playlist.json");
        intent.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by `which`. Dismissing by back
        // goes to the separate cancel listener.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Ends a stream-info fetch: it clears the pending state, then on the main thread replaces the
    // progress dialog with the track-info dialog. StreamMetadata.empty() is compared by reference,
    // so only that shared empty object skips the stream details.
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and the song. For example, "Radio" and "Tune" give "Radio", an empty
                        // line, then "Tune".
                        Audio536170.this.trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // The stream block lists, one per line, the online or offline status (any
                        // non-zero status counts as online), current and unique listeners, peak,
                        // maximum and bitrate.
                        shoutcastText =
                                Audio536170.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Audio536170.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + Audio536170.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + Audio536170.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + Audio536170.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio536170.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Audio536170.this.trackInfoShoutcast = shoutcastText;
                    // Streams have no artist, album or year, so those sections are emptied and
                    // hidden in onPrepareDialog.
                    Audio536170.this.trackInfoArtist = "";
                    Audio536170.this.trackInfoAlbum = "";
                    Audio536170.this.trackInfoYear = "";
                    Audio536170.this.trackInfoDescription = item.description;
                    Audio536170.this.trackInfoScrollY = 0;
                    Audio536170.this.showingTrackInfo = true;
                    Audio536170.this.showDialog(2);
                    Audio536170.this.isNewHtml(item.uri);
                }
            });


        }
    }

    // Carries the service's current track over to a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no list, the new
        // list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Index repair runs only when the service's list does not match. If that list does
                // not even share the new list's identity, the method returns early and the service
                // keeps its own list.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSame(newPlaylist))
                        return;
                    int currentIndex = serviceList.getCurrentIndex();
                    // The index the service's list records may not point at the playing item in
                    // the new list. In that case the playing item is located in the new list,
                    // first by item and then by URI, so a reloaded list with reordered or
                    // re-created items still marks the right track.
                    if (currentIndex == -1 || !AudioItem.areSame(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's playback state so row marks stay correct.
                // Playback position is then reset to the start of a track.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // The check is false without a bound cache service or with a null or empty file name.
        // Otherwise the file's path comes from the cache service.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }


    private void setShuffleMode(Playlist.ShuffleMode newMode, String modeString) {
        Playlist serviceList = null;
        if (this.playlist != null) {
            // The screen's list is reshuffled every time shuffle is switched on. Switching it off
            // changes only the mode field.
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    // The service's list is reshuffled only when its tracks differ from the
                    // screen's list, or when the screen has no list.
                    if (!serviceList.hasSameTracks(this.playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        // The mode is stored under PLAYLIST_MODE with a synchronous commit, because
        // getEffectiveShuffleMode reads it back straight away. Menu choices pass a null message
        // and get no toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((modeString != null) && (modeString.length() > 0)) {
            showToast(modeString);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            // Shuffle uses the accent tint. Sequential, or any other mode, uses the secondary tint
            // with the plain shuffle icon.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            // Repeat-one gets its own icon. Repeat-all and repeat-one use the accent tint, and off
            // uses the secondary tint.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String modeString) {
        if (this.audioService != null) {
            // The mode goes to the service and to the screen's list, and is stored under
            // REPEAT_MODE for getEffectiveRepeatMode.
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((modeString != null) && (modeString.length() > 0)) {
            showToast(modeString);
        }
    }

    private boolean isNewHtml(String uri) {

        if (uri != null) {
            if (!uri.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible. Pause shows only while playing and while the
        // service holds this screen's list, so playback from another list shows Play.
        boolean isPlayingCurrent = (isPlaying) && (isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }

        if (this.playButton != null) {
            if (isPlayingCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (isPlayingCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast object is reused, so quick repeated changes replace the visible message
            // instead of queueing several toasts.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int newAccentColor) {
        // -1 means the accent comes from the toolbar theme's text colour. When the theme attribute
        // is missing, the previous accent stays. The secondary colour comes from the theme's
        // secondary text colour, falling back to the accent.
        if (newAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = newAccentColor;
        }
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), this.accentColor);
        }
        // Play, pause, previous, next and both time and title texts take the accent colour. The
        // shuffle and repeat indicators take the secondary colour until their update methods tint
        // them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }


    private void setRingtone(int position, int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, then a phone radio for ringtones. Each failure shows its own toast. For example,
        // a device without telephony cannot set a ringtone but can still set a notification sound.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE)) {
                            // SetRingtoneService gets the item, the playlist folder for resolving
                            // assets, and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quavonix.indie.rock.ws.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quavonix.indie.rock.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("quavonix.indie.rock.ws.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = ((TextView) findViewById(R.id.time_current));
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = ((TextView) findViewById(R.id.time_total));
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The list's current index moves even when no service is bound, so the highlighted row
            // follows the choice.
            this.playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item is read through the adapter's view of the list. Without an adapter or an
            // item, nothing is sent.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("quavonix.indie.rock.ws.extra.TRACK_INDEX", position);
                startService(intent);
                // The title view reference is dropped so the next setTrackTitle looks it up again.
                this.trackTitleView = null;
                // When the service is not bound yet, the play intent is also used to bind, and the
                // connection callback then refreshes the controls.
                if (!this.serviceBound) {
                    this.bindingPending = true;
                    bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    private static String getEventName() {
        // Returns the fixed string "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types have names.
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types are valid. Callers translate
                // menu type 3 to the alarm type before calling.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the saved state still holds the
        // latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio536170_PlaylistManager.class);
        // The manager's current playlist is seeded with an empty list carrying the fixed name,
        // kind, modes and owner class. The manager fills it from the resource arrays named in the
        // extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio536170/playlist_0";
        expander.kind = Playlist.Kind.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio536170_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "quavonix.indie.rock.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio536170_track_files);
        intent.putExtra(
                "quavonix.indie.rock.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio536170_track_titles);
        intent.putExtra(
                "quavonix.indie.rock.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio536170_track_descriptions);
        intent.putExtra(
                "quavonix.indie.rock.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio536170_track_types);
        intent.putExtra(
                "quavonix.indie.rock.ws.PlaylistManager.extra.FILENAME",
                "Audio536170_playlist.json");
        // The manager saves the expanded list itself. The spinner started below stops on
        // PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        intent.putExtra(
                "quavonix.indie.rock.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter is created on the first call and reused afterwards with the new list. The
        // saved scroll position is restored each time.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio536170));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Automatic playback needs both the list and a bound service. Otherwise the autoplay
        // fields stay set, so the service connection can use them later.
        if ((this.playlist == null) || (this.audioService == null))
            return;
        if (this.autoPlayIndex >= 0) {
            boolean isCurrentFile = this.playlist.isSame(this.audioService.getPlaylist());
            // Automatic playback starts only when the service is stopped, or paused on a different
            // list. For example, a service paused on this list is left paused, and the requested
            // index is discarded.
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentFile))) {
                playTrack(this.autoPlayIndex);
            }
            this.autoPlayIndex = -1;
        } else {
            if (!this.startPlaybackOnLoad)
                return;
            boolean isCurrentFile = this.playlist.isSame(this.audioService.getPlaylist());
            if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentFile))) {
                playTrack(0);
            }
        }
        this.startPlaybackOnLoad = false;
    }

    private SharedPreferences getPrefs() {
        // One preferences file holds the shuffle and repeat modes written by setShuffleMode and
        // setRepeatMode.
        return getSharedPreferences(
                "quavonix.indie.rock.ws.AudioActivity",
                Context.MODE_PRIVATE);

    }

    // The stored mode wins. Because the reader defaults to OFF, the playlist and service fallbacks
    // are used only when no preferences object can be had.
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.readSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws if a stored name matches no RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored. As with repeat, an unknown stored
            // name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL
                                    .name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences, not the shared mode file. With nothing stored, the
        // list starts at row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // With no fully visible row the position is -1, which is stored as 0. The list's state
            // and current index are saved alongside.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True whenever the service holds a list with the same identity as this screen's, whatever the
    // playback state.
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;
        if ((this.audioService != null) && (this.playlist != null)) {
            if (this.playlist.isSame(this.audioService.getPlaylist())) {
                isPlaying = true;
            }
        }
        return isPlaying;
    }


    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before Android 6.0 the write-settings permission is granted at install, so no check is
        // needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telManager = (TelephonyManager) this
                .getSystemService(
                        Context.TELEPHONY_SERVICE
                );
        if (telManager != null) {
            // The device counts as having a phone unless it reports PHONE_TYPE_NONE. A missing
            // TelephonyManager also counts as a phone.
            if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private void startRefreshProgress() {
        boolean startProgressOnResume = true;
        // With the refresh item present, its action view expands now. Otherwise the request is
        // stored in startProgressWhenReady for onCreateOptionsMenu, and saved across recreation.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.expandActionView();
            startProgressOnResume = false;
        }
        this.startProgressWhenReady = startProgressOnResume;
    }

    private void stopRefreshProgress() {
        // Collapsing also clears the stored request, so a menu built later does not start the
        // spinner.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.collapseActionView();
        }
        this.startProgressWhenReady = false;
    }
}
