/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every status change goes both into a
 * volatile field and into private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from other components. A loaded or expanded playlist
 * becomes the static current playlist, which EXPAND and SAVE then read. A CANCEL intent is acted
 * on in onStartCommand on the main thread: it flags the service, marks the running storage or
 * expander cancelled and stops the service, so the worker sees it while a job is still running.
 */
package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio536170_PlaylistManager extends IntentService {

	/**
	 * Every action string starts with the value returned by getActionPrefix.
	 */
	private static final String				ACTION_CANCEL	= "quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.CANCEL";
	private static final String				ACTION_EXPAND	= "quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.EXPAND";
	private static final String				ACTION_LOAD		= "quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.LOAD";
	private static final String				ACTION_SAVE		= "quavonix.indie.rock.ws.Audio536170.PlaylistManager.action.SAVE";
	/**
	 * Extra keys use a shorter prefix without the Audio536170 segment, so they do not match
	 * getActionPrefix.
	 */
	private static final String				EXTRA_FILENAME	= "quavonix.indie.rock.ws.PlaylistManager.extra.FILENAME";
	private static final String				EXTRA_STATUS	= "quavonix.indie.rock.ws.PlaylistManager.extra.STATUS";

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. Nothing clears
	 * it, so it stays set for the life of this service instance.
	 */
	private volatile boolean				cancelled;
	private volatile Playlist.PlaylistExpander	expander;
	/**
	 * broadcastError reads this field, so each error path calls setStatus before broadcasting.
	 */
	private volatile PlaylistStatus			status			= PlaylistStatus.UNKNOWN;
	// Fields
	private volatile Playlist.PlaylistStorage	loader;

	// The playlist that is shared through the static methods of this class.
	private static Playlist					currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager			broadcastManager;

	// Methods

	public Audio536170_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio536170_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio536170_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check. When the extra is absent,
		// onHandleIntent uses a one-day default instead.
		intent.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "quavonix.indie.rock.ws.Audio536170.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when the load finished without cancel or error and the file is young
	 * enough; otherwise it returns null and the status says why. For example, with maxAgeMillis
	 * 86400000 and a stored timestamp two days old, age is 172800000, which is over the limit, so
	 * the status becomes STALE. A timestamp in the future gives a negative age and is also STALE
	 * whenever a limit is set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist plist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled from the main
		// thread.
		this.loader = new Playlist.PlaylistStorage();
		if (this.loader != null) {
			try {
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load without an error sets no status here, so it stays LOADING and
				// onHandleIntent reports the cancel.
				if (!this.loader.isCancelled() && !this.loader.hasError()) {
					long age = now - this.loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						plist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts.
						AudioService.onPlaylistLoaded(plist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return plist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(
				"quavonix.indie.rock.ws.Audio536170.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null && p.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string does not name a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(p.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

	/**
	 * Receivers tell failures apart by the status name. A null filename or id leaves that extra
	 * out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
	}

	// Helper methods

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences p = getSharedPreferences(
				"quavonix.indie.rock.ws.Audio536170.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}

	/**
	 * Lets other components seed the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio536170_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips storage and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel can reach it, although a cancel does not mark it while
			// the status is SAVING.
			this.loader = new Playlist.PlaylistStorage(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.persistStatus("STATUS", status);
	}

	static Playlist getCurrentPlaylist() {
		return Audio536170_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and isSaving below also counts it, because an expand can
		// end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A storage object is not marked cancelled while the status is SAVING. Otherwise a running
		// or pending storage or expander is cancelled before the service goes away.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist p = null;
				// Stored first so that isLoading is true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the maximum age defaults to one day.
				long maxAgeMillis = intent.getLongExtra(
						"quavonix.indie.rock.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// Attempt to load playlist file.
				if (filename != null && !"".equals(filename)) {
					// The three checks below catch a cancel from the service flag, the storage or
					// a leftover expander.
					p = this.loadPlaylist(filename, maxAgeMillis);
					// If the playlist was loaded successfully notify listeners.
					if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
							&& (this.expander == null || !this.expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								// Report back to listeners.
								Intent i = new Intent();
								i.setAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio536170_PlaylistManager.currentPlaylist = p;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.PLAYLIST_ID", p.id);
								this.broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING as set in
							// loadPlaylist. A cancelled load instead takes the branch below.
							i.putExtra(EXTRA_STATUS, this.status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(i);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails without touching storage.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Use the loaded playlist if available.
				Playlist playlist = getCurrentPlaylist();
				Playlist expanded = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Resource ids of the arrays to expand from.
					int filesResId = intent.getIntExtra(
							"quavonix.indie.rock.ws.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"quavonix.indie.rock.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"quavonix.indie.rock.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"quavonix.indie.rock.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. If the boolean extra is true,
					// savePlaylist then gets null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(
									"quavonix.indie.rock.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrives before expansion starts ends here, without reading
					// resources.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						// Reported once: the checks below would report it again.
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								// Each resource id extra must be present. An absent one defaults
								// to 0, which is never a valid resource id, so getStringArray
								// throws Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = this.expander;
								// Carry the playlist's own attributes over to the expanded one.
								expander.description = playlist.description;
								expander.artist = playlist.artist;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
								expanded = expander
										.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// Checked after expand, so a cancel during expansion is reported even if a
					// playlist was built.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast message that the playlist was
							// expanded.
							Intent i = new Intent();
							i.setAction("quavonix.indie.rock.ws.Audio536170.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replace the current with the expanded
							// playlist
							Audio536170_PlaylistManager.currentPlaylist = expanded;
							i.putExtra("quavonix.indie.rock.ws.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// The save then overwrites the status with SAVED or ERROR_SAVING, so
							// the stored status is no longer EXPANDED.
							this.savePlaylist(expanded, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is no id to send, so only the status goes
					// out.
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// they are not.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be busy, so an operation in
				// progress sees the flag.
				this.cancelled = true;
				// As in onDestroy, a save in progress is not cancelled.
				if (this.status != PlaylistStatus.SAVING && this.loader != null) {
					this.loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancel checks.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
