/*
 * Keeps audio cache maps in memory, makes one of them current, and runs downloads into it by
 * starting helper services and reacting to the local broadcasts they send back. A static registry
 * maps cache file names to AudioCacheMap objects and outlives each service instance. Loading,
 * saving, updating and downloading run in AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and
 * FileDownloader; their results reach the four inner receivers registered in onCreate, which
 * update the current map and pass outcomes on as AudioCache broadcasts. A counter of active
 * downloads keeps the service in the foreground, and a set of pending URLs stops duplicate
 * downloads. Status changes stamp a time that is compared with the start of the last finished save
 * to decide whether a save is needed.
 */
package quavonix.indie.rock.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps audio cache maps in memory, loads and saves them through helper services
 * and downloads files into the cache. While downloads are active it runs in the foreground.
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Also the name of the private SharedPreferences file that holds the "notfound_" flags.
     */
    private static final String SERVICE_TAG = "AudioCacheService";
    /**
     * Channel used by every download notification; onCreate creates it on Android O and later.
     */
    final static private String CHANNEL_ID = "audio_cache";
    /**
     * Static, so a map registered here stays reachable after this service instance is destroyed
     * and a new one can reuse it. Created lazily by putCache; a ConcurrentHashMap rejects null
     * keys and values, which putCache filters out.
     */
    private static Map<String, AudioCacheMap> caches;
    @SuppressWarnings("CanBeFinal")
    LocalBroadcastManager broadcastManager;
    /**
     * Empty means no cache file has been chosen yet, which makes setCurrentFile merge the current
     * entries into the first file's map.
     */
    private String currentFileName = "";
    /**
     * When non-empty, it is loaded once the save in progress reports back, and it is cleared when
     * loadFile starts that name.
     */
    private String queuedFileName = "";
    /**
     * Name of the save now running; startSaving refuses a second save of the same name until a
     * saver broadcast clears it.
     */
    private String savingFileName;
    /**
     * Name of the load now running; loadFile refuses to start the same name again until a loader
     * broadcast clears it.
     */
    private String loadingFileName;
    /**
     * Set by the status listener and after loader results; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Copied from savingStartTime only when a save reports SAVED. Example: a save starts at 1000
     * and a status changes at 1500, so after SAVED lastSaveTime is 1000 < 1500 and the state still
     * counts as unsaved.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Number of downloads holding the foreground notification; incremented in
     * startForegroundNotification and never left below zero.
     */
    private int activeDownloads;
    /**
     * URLs queued or downloading. Created on first add and set back to null whenever it empties,
     * so null means none pending.
     */
    private Set<String> pendingUrls;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheInterface.StatusListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Given to each map this service creates or adopts; turns a deletion result into a DELETED
     * broadcast, or an ERROR broadcast with a message when the file could not be removed.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromPath, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromPath, path);
            } else {
                broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created when the instance is constructed, before onCreate; onCreate replaces it only if it
     * is null or EMPTY_MAP, and onDestroy sets it to null.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Records a persistent "notfound_" flag so that mergeAndDelete skips this name from then on.
     * Null or empty names are ignored, and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_TAG, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument of every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * False for a null or empty name and for a name that was never flagged.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_TAG, MODE_PRIVATE);
            if (prefs != null) {

                result = prefs.getBoolean("notfound_" + filename, false);
            }

        }

        return result;
    }

    /**
     * Hands a finished download whose cache file is not the current one to AudioCacheUpdater as a
     * SET_DOWNLOADED action. Nothing starts if any of the three strings is null or empty, for
     * example when the downloader's broadcast carried no cache file name.
     */
    private static void startUpdateFromDownloaded(AudioCacheService service, Intent intent, String cacheFilename,
                                                  String key, String path) {
        if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null
                && !path.isEmpty()) {
            Intent updateIntent = new Intent("quavonix.indie.rock.ws.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    service.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The downloader's extras, including any autoplay flag and intent, are copied
                // first so that the three puts below override any extras of the same name.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("quavonix.indie.rock.ws.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updateIntent.putExtra("quavonix.indie.rock.ws.extra.KEY", key);
            updateIntent.putExtra("quavonix.indie.rock.ws.extra.PATH", path);
            ContextCompat.startForegroundService(service, updateIntent);
        }
    }

    /**
     * Every call must be balanced by one endForegroundNotification. The notification id is the
     * same one PROGRESS updates use, so those updates replace this notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Gives back one download's count; at zero, unsaved changes are saved and the foreground ends. */
    private void endForegroundNotification() {
        // The clamp absorbs extra ends; with the count at 0 another end still saves and stops the
        // foreground, but the count stays 0.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // The save runs before the foreground stops, so state changes made during a batch of
            // downloads are written once the last one ends.
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Registers the current map under the current name and saves it; setCurrentFile calls this
     * before it switches away from a named file.
     */
    private void saveCurrentCache() {

        putCache(currentFileName, currentMap);
        saveCache(currentFileName);

    }

    /**
     * Saves the current map under the current name only when a status changed after the start of
     * the last finished save.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {

            startSaving(currentFileName, currentMap);

        }

    }

    private boolean hasUnsavedChanges() {
        // Changes count as unsaved only when the last status change came strictly after the start
        // of the last completed save. Two equal timestamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves currentMap, even under a name other than currentFileName; startSaving then also
     * registers currentMap under that name.
     */
    private void saveCache(String filename) {

        startSaving(filename, currentMap);

    }

    /**
     * Built once and reused, so every build shares the title, icon, channel and ongoing flag;
     * callers change only the content text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }
        return notificationBuilder;
    }
    /**
     * A set, so adding a URL that is already pending has no effect.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * A null map removes the entry for filename; a null or empty filename does nothing.
     */
    public static void putCache(String filename, AudioCacheMap audioCache) {

        if ((filename != null) && (filename.length() > 0)) {

            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (audioCache != null) {
                    caches.put(filename, audioCache);
                } else {
                    caches.remove(filename);
                }
            }

        }

    }

    /**
     * Null when the registry does not exist yet, the name is null or empty, or nothing is
     * registered under it.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;

        if ((filename != null) && (filename.length() > 0)) {

            if (caches != null) {

                result = caches.get(filename);

            }

        }

        return result;
    }

    /**
     * Does nothing once onDestroy has cleared currentMap; the other delegating methods below do
     * the same.
     */
    @Override
    public final void setItemSize(String fromPath, int size) {
        if (currentMap != null) {
            currentMap.setItemSize(fromPath, size);
        }
    }

    @Override
    public final void updateItem(String fromPath, int size, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.updateItem(fromPath, size, state);
        }
    }

    /**
     * A request for the name already being saved is dropped, not queued. Example: two SAVE_CACHE
     * actions for "a" in a row start one save, and the second is lost until the saver answers.
     * Saves of different names are not serialised, and savingFileName then follows the latest one.
     */
    private void startSaving(String filename, AudioCacheMap audioCache) {

        if ((filename != null) && (filename.length() > 0) && (audioCache != null) && (!(filename.equals(savingFileName)))) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under filename before the saver starts; the intent carries
            // only the name.
            putCache(filename, audioCache);
            intent.putExtra("quavonix.indie.rock.ws.extra.FILENAME", filename);

            savingFileName = filename;
            // The time is taken before the saver starts, so any status change during the save
            // counts as later and keeps the state unsaved after SAVED.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);

        }

    }

    /**
     * Starts AudioCacheLoader for filename unless that same name is already loading; null and
     * empty names are ignored. Unlike the saver, it is started with startService.
     */
    final void loadFile(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!(filename.equals(loadingFileName)))) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quavonix.indie.rock.ws.extra.FILENAME", filename);

            loadingFileName = filename;
            startService(intent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }

        }

    }

    /**
     * If no map is registered for filename, a new map (holding the previous map's entries when
     * merge is true) becomes current at once and is filled asynchronously by the loader. Otherwise
     * the registered map is reused and rebound to this service's listeners.
     */
    private void switchToFile(String filename, boolean merge) {

        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            AudioCacheMap previous = currentMap;
            // The new map becomes current at once and is empty apart from any merged entries until
            // the loader's LOADED broadcast arrives.
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            // Without this, status changes in the new map would not update lastChangeTime and
            // would never trigger a save.
            currentMap.statusListener = statusListener;
            if (merge && (previous != null)) {
                currentMap.mergeFrom(previous);
            }
            // Registered before the load starts, so a second switch to the same name finds this
            // map instead of creating another one.
            putCache(filename, currentMap);
            loadFile(filename);
        } else {
            // A registered map may carry no listeners or another instance's listeners, because
            // onDestroy clears them while the map stays in the static registry.
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            if (merge) {
                // Skips merging a map into itself when the registered map is already current.
                if ((currentMap != null) && (cache != currentMap)) {
                    cache.mergeFrom(currentMap);
                }
            }
            currentMap = cache;
        }

        currentFileName = filename;

    }

    /**
     * All AudioCache broadcasts carry CATEGORY_DEFAULT, so a receiving filter must list that
     * category or it will not match.
     */
    final void broadcastDownloaded(String fromPath, String toPath) {

        Intent intent = new Intent();
        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", fromPath);
        intent.putExtra("quavonix.indie.rock.ws.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastDeleted(String fromPath, String toPath) {

        Intent intent = new Intent();
        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", fromPath);
        intent.putExtra("quavonix.indie.rock.ws.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * False when nothing is pending or fromPath is null.
     */
    final boolean isPending(String fromPath) {

        if ((pendingUrls != null) && (fromPath != null)) {
            return pendingUrls.contains(fromPath);
        }

        return false;
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();

        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    final void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Signals a failure with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Unlike broadcastError, carries the source path in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fromPath, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("quavonix.indie.rock.ws.extra.FILE", fromPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromPath, String toPath) {

        Intent intent = new Intent();
        intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", fromPath);
        intent.putExtra("quavonix.indie.rock.ws.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Plain queueing with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean queueDownload(String fromPath) {

        return this.download(fromPath, false, false,null);

    }

    /**
     * Use this method to queue file download to cache
     * @param fromPath the URL where the files can be downloaded
     * @param overwrite if true, download again even if the file is already in the cache
     * @param autoPlay passed on to the downloader together with autoPlayIntent
     * @param autoPlayIntent a signal intent to be sent to autoplayer
     */

    @Override
    public final boolean download(String fromPath, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // A repeat request for a pending URL reports success without showing a notification or
        // taking another count.
        if (isPending(fromPath)) { //this have already been queued or is being downloaded
            return true;
        }

        // Clears text left by earlier progress updates before the notification is shown again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every call that gets past the pending check adds one to activeDownloads here; a call
        // that returns early below gives it back.
        startForegroundNotification(notification);

        // A missing map or a null or empty path falls through to the end, which gives back the
        // count and returns false.
        if ((currentMap != null) && (fromPath != null) && (fromPath.length() > 0)) {

            // The file is skipped only when the map marks it downloaded and it exists on disk; if
            // the flag is set but the file is gone, it is downloaded again.
            if (!overwrite && currentMap.isDownloaded(fromPath)) {

                String toPath = currentMap.getFilePath(fromPath);

                File dest = new File(toPath);

                if ((dest.exists())) {

                    currentMap.setItemState(fromPath, CacheItem.ItemState.READY); // make sure it is correctly set

                    broadcastAlreadyInCache(fromPath, toPath);
                    // Gives back the count taken above, because no download follows.
                    endForegroundNotification();
                    return true;

                }

            }

            // With no network the state is left unchanged and the call returns false after giving
            // back its count.
            if (NetworkChecker.isAvailable()) {

                currentMap.setItemState(fromPath, CacheItem.ItemState.QUEUED);

                File dir = new File(currentMap.getCacheDirectory());

                dir.mkdirs();

                // The temp path is recorded on the map only; the downloader is given the final
                // path from getFilePath as TO_PATH.
                String tempPath = currentMap.createTempPath(fromPath);

                currentMap.setTempPath(fromPath, tempPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", fromPath);
                intent.putExtra("quavonix.indie.rock.ws.extra.TO_PATH", currentMap.getFilePath(fromPath));
                intent.putExtra("quavonix.indie.rock.ws.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("quavonix.indie.rock.ws.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache file it was started for; the receiver compares
                // this tag with currentFileName when results arrive.
                intent.putExtra("quavonix.indie.rock.ws.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("quavonix.indie.rock.ws.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra("quavonix.indie.rock.ws.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                intent.putExtra("quavonix.indie.rock.ws.extra.OVERWRITE", overwrite);

                // Passed to the downloader as a list of MIME types it is not to accept.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("quavonix.indie.rock.ws.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // From here the count stays held until a DOWNLOADED, CANCELLED or ERROR broadcast
                // from the downloader, or an updater result for this URL, releases it.
                addPendingUrl(fromPath);

                return true;
            }
        }
        endForegroundNotification();
        return false;
    }

    /**
     * Cancel queued or active download
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    @Override
    public final void cancelDownload(final String fromPath) {

        // Only items in QUEUED or DOWNLOADING state get a CANCEL request; the count and pending
        // entry are released later, when the downloader's CANCELLED broadcast arrives.
        if ((currentMap != null) && (fromPath != null) && (fromPath.length() > 0)) {

            CacheItem.ItemState state = currentMap.getItemState(fromPath);

            if ((state == CacheItem.ItemState.QUEUED) || (state == CacheItem.ItemState.DOWNLOADING)) {

                Intent intent = new Intent("quavonix.indie.rock.ws.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", fromPath);
                intent.putExtra("quavonix.indie.rock.ws.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quavonix.indie.rock.ws.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final void setItemFlag(String fromPath, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setItemFlag(fromPath, downloaded);
        }
    }

    @Override
    public final boolean deleteItem(final String fromPath) {

        // Returns true whenever storage is usable and the item is marked downloaded, even if the
        // path is empty or the later deletion fails; only a failed deletion is reported, by
        // broadcast.
        if ((currentMap != null) && (fromPath != null) && (fromPath.length() > 0)) {

            if (NetworkChecker.canAccessStorage()) {

                if (currentMap.isDownloaded(fromPath)) {

                    final String path = currentMap.getFilePath(fromPath);

                    if ((path != null) && (path.length() > 0)) {

                        File file = new File(path);
                        if (file.exists()) {

                            // Deletion runs asynchronously; the flag and state change only after
                            // the callback reports success.
                            DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

                                @Override
                                public void onFileDeleted(boolean deleted) {

                                    if (deleted)
                                    {
                                        currentMap.setItemFlag(fromPath, false);
                                        currentMap.setItemState(fromPath, CacheItem.ItemState.READY);
                                        broadcastDeleted(fromPath, path);
                                    }else{
                                        broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, path));
                                    }

                                }
                            });
                            deleteFileTask.execute(path);

                        } else {
                            // A file already gone from disk only clears the flag and resets the
                            // state, with no DELETED broadcast.
                            currentMap.setItemFlag(fromPath, false);
                            currentMap.setItemState(fromPath, CacheItem.ItemState.READY);
                        }
                    }

                    return true;

                }
            }
        }
        return false;
    }

    public final void setItemState(String fromPath, CacheItem.ItemState state) {

        if (currentMap != null) {
            currentMap.setItemState(fromPath, state);
        }
    }

    @Override
    public final void setCurrentFile(String filename) {

        // A null filename throws here, and an empty one does nothing.
        if (filename.length() > 0) {

            boolean merge = false;

            if (currentMap != null) {

                // Switching to the file already current keeps the map as it is and starts no save.
                if (filename.equals(currentFileName)) {
                    return;
                }

                // A named current file is saved before the switch; with no name yet, its entries
                // are merged into the new file's map so they are kept. When currentMap is null,
                // there is neither a save nor a merge.
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    saveCurrentCache();
                } else {
                    merge = true;
                }

            }

            switchToFile(filename, merge);

        }

    }

    @Override
    public final void mergeAndDelete(String filename) {

        if (filename.length() > 0) {

            // Names flagged by markNotFound are skipped, as is the current file. The loader runs
            // with MERGE_AND_DELETE, and its result is handled in AudioCacheLoaderReceiver.
            // loadingFileName is not set, so these requests are not de-duplicated.
            if (!AudioCacheService.isNotFound(this, filename)) {

                if (!filename.equals(currentFileName)) {

                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("quavonix.indie.rock.ws.extra.FILENAME", filename);
                    intent.putExtra("quavonix.indie.rock.ws.extra.MERGE_AND_DELETE", true);
                    startService(intent);

                }
            }
        }
    }

    @Override
    public final String getCacheDirectory() {

        if (currentMap != null) {

            return currentMap.getCacheDirectory();
        }

        return "";

    }

    @Override
    public final CacheItem getItem(String fromPath) {

        if (currentMap != null) {
            return currentMap.getItem(fromPath);
        }
        return CacheItem.empty();

    }

    @Override
    public final String getFilePath(String fromPath) {

        if (currentMap != null) {
            return currentMap.getFilePath(fromPath);
        }

        return "";

    }

    @Override
    public final String getFileName(String fromPath) {

        if (currentMap != null) {
            return currentMap.getFileName(fromPath);
        }

        return "";

    }

    @Override
    public final boolean isDownloaded(String fromPath) {

        if (currentMap != null) {
            return currentMap.isDownloaded(fromPath);
        }

        return false;
    }

    @Override
    public final boolean containsItem(String fromPath) {

        if (currentMap != null) {
            return currentMap.containsItem(fromPath);
        }

        return false;
    }

    /*
     * Methods called by the service context
     */

    @Override
    public IBinder onBind(Intent intent) {

        // Each bind gets a new LocalBinder that wraps this service.
        return new LocalBinder<>(this);

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // progress updates stay quiet.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);

        }

        // Keeps a map restored before onCreate unless it is null or EMPTY_MAP.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY_MAP)) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        currentMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, and onDestroy unregisters and
        // clears it, so registration is never repeated for one instance.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.indie.rock.ws.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quavonix.indie.rock.ws.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quavonix.indie.rock.ws.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quavonix.indie.rock.ws.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quavonix.indie.rock.ws.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.indie.rock.ws.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save name left over, so the first save of any file is accepted.
                savingFileName = "";
            }

        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any load name left over, so the first load of any file is accepted.
                loadingFileName = "";
            }

        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }

    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        // Runs after the receivers are gone, so the SAVED result of this last save is no longer
        // handled by this instance.
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it calling
        // back into this destroyed instance; switchToFile rebinds them when the map is reused.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM do nothing besides starting the service. An intent without an action
        // throws here.
        final String action = intent.getAction();

        if (action.equals("quavonix.indie.rock.ws.AudioCache.action.START")) {


        } else if (action.equals("quavonix.indie.rock.ws.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the current file name.
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save happens only if hasUnsavedChanges is true;
            // otherwise it always happens.
            boolean onlyIfChanged = intent.getBooleanExtra("quavonix.indie.rock.ws.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("quavonix.indie.rock.ws.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            loadFile(filename);

        } else if (action.equals("quavonix.indie.rock.ws.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("quavonix.indie.rock.ws.AudioCache.action.DOWNLOAD")) {

            String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quavonix.indie.rock.ws.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quavonix.indie.rock.ws.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.indie.rock.ws.extra.AUTOPLAY_INTENT");
            download(fromPath, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("quavonix.indie.rock.ws.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");
            deleteItem(fromPath);
        }

        // START_NOT_STICKY: the system does not restart the service after killing it, so work that
        // was pending is not resumed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Applies downloader results to currentMap when the download was tagged for the current file
     * or the current map holds the URL, so items shared by two cache files update in either case.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String tag = intent.getStringExtra("quavonix.indie.rock.ws.extra.AUDIO_CACHE_FILENAME");

            // True when the download was started for the file that is current now; a file switch
            // while it runs makes this false.
            boolean downloadOfCurrentMap = (tag != null) && (tag.equals(currentFileName));

            if ("quavonix.indie.rock.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");

                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if (((downloadOfCurrentMap || (currentMap.containsItem(fromPath))))) {

                        String tempPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.TO_PATH");

                        currentMap.setItemState(fromPath, CacheItem.ItemState.DOWNLOADING);

                        // Also records downloads started outside this instance so that later
                        // results find them pending.
                        addPendingUrl(fromPath);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("quavonix.indie.rock.ws.extra.FROM_URI", fromPath);
                        // Rebroadcast with the downloader's TO_PATH, which is stored under the
                        // name tempPath.
                        broadcastIntent.putExtra("quavonix.indie.rock.ws.extra.TO_PATH", tempPath);
                        broadcastManager.sendBroadcast(broadcastIntent);

                    }

                }

            }
            if ("quavonix.indie.rock.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");

                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if (((downloadOfCurrentMap || (currentMap.containsItem(fromPath))))) {
                        String toPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.TO_PATH");

                        currentMap.setItemFlag(fromPath, true);

                        currentMap.setItemState(fromPath, CacheItem.ItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("quavonix.indie.rock.ws.extra.AUTOPLAY", false);

                        if (autoplay) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.indie.rock.ws.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as done.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }

                            }
                        }

                        // Decided before removing the URL from the set, because isPending would be
                        // false afterwards.
                        boolean adjustActiveDownloads = downloadOfCurrentMap || isPending(fromPath);

                        if (pendingUrls != null) {
                            pendingUrls.remove(fromPath);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(fromPath, toPath);

                        if (adjustActiveDownloads) {
                            // Ends the foreground only for downloads this instance counted: those
                            // of the current file or those still pending.
                            endForegroundNotification();
                        }
                    }
                    // Runs even when the current map also took the result, so the map registered
                    // for the tagged file is updated through AudioCacheUpdater. Because the URL
                    // was already removed from the pending set above, the later updater SAVED
                    // broadcast does not release the count a second time.
                    if (!(downloadOfCurrentMap)) {
                        String toPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.TO_PATH");
                        AudioCacheService.startUpdateFromDownloaded(AudioCacheService.this, intent, tag, fromPath, toPath);
                    }
                }

            }

            if ("quavonix.indie.rock.ws.FileDownloader.broadcast.PROGRESS".equals(action)) {


                String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");

                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((downloadOfCurrentMap || (currentMap.containsItem(fromPath)))) {
                        long downloadedBytes = intent.getLongExtra("quavonix.indie.rock.ws.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("quavonix.indie.rock.ws.extra.TOTAL_BYTES", 0);
                        String filename = "";
                        String path = intent.getStringExtra("quavonix.indie.rock.ws.extra.TO_PATH");
                        if (path != null) {
                            // The notification shows only the last path segment, split on '/' or
                            // failing that on '\\'. Example: "/data/cache/song.mp3" gives
                            // "song.mp3", and a name with no separator is used whole.
                            int separatorPos = path.lastIndexOf("/");
                            if (separatorPos < 0) {
                                separatorPos = path.lastIndexOf("\\");
                            }
                            if (separatorPos >= 0) {
                                path = path.substring(separatorPos + 1);
                            }
                            filename = path;
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) downloadedBytes, false)
                                .build();

                        // Uses the same id as the foreground notification, so the progress
                        // replaces its content.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }

                }
            }

            if ("quavonix.indie.rock.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");

                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((downloadOfCurrentMap || currentMap.containsItem(fromPath))) {

                        currentMap.setItemState(fromPath, CacheItem.ItemState.CANCELLED);

                        // As with DOWNLOADED, the count is given back only for downloads this
                        // instance counted.
                        if ((downloadOfCurrentMap || isPending(fromPath))) {

                            if (pendingUrls != null) {
                                pendingUrls.remove(fromPath);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            endForegroundNotification();

                        }

                    }
                }
            }

            if ("quavonix.indie.rock.ws.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.FROM_URI");

                if ((fromPath != null) && (fromPath.length() > 0)) {
                    if ((downloadOfCurrentMap || (currentMap.containsItem(fromPath)))) {

                        currentMap.setItemState(fromPath, CacheItem.ItemState.ERROR);

                        String errorMessage = intent.getStringExtra("quavonix.indie.rock.ws.extra.ERROR_MESSAGE");

                        if ((errorMessage != null) && (errorMessage.length() > 0)) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This path puts the downloader's message in the FILE extra and sets
                            // no ERROR_MESSAGE, unlike broadcastErrorMessage.
                            broadcastIntent.putExtra("quavonix.indie.rock.ws.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        } else {
                            broadcastError();
                        }

                        if ((downloadOfCurrentMap || isPending(fromPath))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromPath);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            endForegroundNotification();
                        }
                    }
                }
            }

        }

    }

    /**
     * Reacts only to results for the save now running; results for any other name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("quavonix.indie.rock.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFileName))) {

                    // Recording the time the save started makes hasUnsavedChanges false, unless a
                    // status changed after that.
                    lastSaveTime = savingStartTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("quavonix.indie.rock.ws.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets the next save of any file start; a queued file is
                    // loaded only once the save is over.
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }

                }

            }

            if ("quavonix.indie.rock.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFileName))) {

                    broadcastCancelled(filename);

                    // CANCELLED and ERROR leave lastSaveTime unchanged, so the changes still count
                    // as unsaved and the next saveIfChanged tries again.
                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }

                }

            }

            if ("quavonix.indie.rock.ws.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");

                if ((filename != null) && (filename.equals(savingFileName))) {

                    broadcastError();

                    savingFileName = "";

                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }

                }

            }
        }

    }

    /**
     * Handles two kinds of load: a normal load of the current file, and a merge-and-delete load
     * that folds another cache file into the current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0)) {

                    if (intent.getBooleanExtra("quavonix.indie.rock.ws.extra.MERGE_AND_DELETE", false)) {

                        boolean loaded = false;

                        // A merge-and-delete load of the current file changes nothing and sends no
                        // LOADED broadcast.
                        if ((filename.length() > 0) && (!filename.equals(currentFileName))) {

                            // Only a map registered under filename is merged; without one, nothing
                            // changes and no broadcast is sent.
                            AudioCacheMap existingCache = getCache(filename);

                            if (existingCache != null) {

                                loaded = true;

                                existingCache.deleteListener = deleteListener;
                                existingCache.statusListener = statusListener;

                                if (existingCache != currentMap) {
                                    if (currentMap != null) {
                                        existingCache.mergeFrom(currentMap);
                                    }
                                }

                                // The loaded map takes the current entries and becomes current,
                                // but currentFileName stays the same, so the map is registered
                                // under the current name.
                                currentMap = existingCache;

                                putCache(currentFileName, currentMap);

                                // The merged file is removed from the app's private files
                                // directory, and the result of that deletion is ignored.
                                File file = getFileStreamPath(filename);

                                final String path = file.getAbsolutePath();

                                if (file.exists()) {

                                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {

                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                        }

                                    });

                                    deleteFileTask.execute(path);

                                }
                                // Flagging the name stops mergeAndDelete from merging it again,
                                // and dropping its registry entry leaves the map reachable only
                                // under the current name.
                                markNotFound(AudioCacheService.this, filename);

                                if ((filename.length() > 0) && (caches != null)) {
                                    caches.remove(filename);
                                }

                            }

                        }

                        if (loaded) {
                            // Marks the merged state as changed so the next saveIfChanged writes
                            // it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {

                        // Merges any entries gathered while loading into the registered map and
                        // makes that map current; if it already is current, no merge happens.
                        switchToFile(filename, true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFileName = "";


                    }


                }

            }
            // A cancel for a name other than the current load is ignored.
            if ("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");

                if ((filename != null) && (filename.equals((loadingFileName)))) {
                    broadcastCancelled(filename);
                    loadingFileName = "";

                }
            }

            if ("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");

                // A merge source that is missing is flagged so that it is not requested again;
                // normal loads report the missing file as an error instead.
                if (intent.getBooleanExtra("quavonix.indie.rock.ws.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);

                } else {

                    if ((filename != null) && (filename.equals((loadingFileName)))) {

                        broadcastError();

                        loadingFileName = "";

                    }

                }

            }

            if ("quavonix.indie.rock.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("quavonix.indie.rock.ws.extra.FILENAME");

                // Errors from merge-and-delete loads are dropped silently.
                if (!intent.getBooleanExtra("quavonix.indie.rock.ws.extra.MERGE_AND_DELETE", false)) {

                    if ((filename != null) && (filename.equals(loadingFileName))) {

                        broadcastError();

                        loadingFileName = "";

                    }

                }

            }

        }

    }

    /**
     * Finishes downloads handed off through startUpdateFromDownloaded once AudioCacheUpdater has
     * written them into another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String clientKey = intent.getStringExtra("quavonix.indie.rock.ws.extra.KEY");
                if ((clientKey != null) && (clientKey.length() > 0)) {
                    String clientPath = intent.getStringExtra("quavonix.indie.rock.ws.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("quavonix.indie.rock.ws.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("quavonix.indie.rock.ws.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoPlayIntent != null) {
                                autoPlayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }

                    // The count is given back only if the URL is still pending here, which stops a
                    // second release when the downloader receiver already ended it.
                    if (isPending(clientKey)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(clientKey);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(clientKey, clientPath);

                        endForegroundNotification();

                    } else {
                        // A result not pending here is still reported as DOWNLOADED, but the count
                        // is left unchanged.
                        broadcastDownloaded(clientKey, clientPath);
                    }
                }
            } else if ("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String clientKey = intent.getStringExtra("quavonix.indie.rock.ws.extra.KEY");
                // Cancelled or failed updates release a pending URL and its count without sending
                // any broadcast.
                if ((clientKey != null) && (clientKey.length() > 0) && isPending(clientKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(clientKey);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    endForegroundNotification();
                }
            } else if ("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String clientKey = intent.getStringExtra("quavonix.indie.rock.ws.extra.KEY");
                if ((clientKey != null) && (clientKey.length() > 0) && isPending(clientKey)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(clientKey);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    endForegroundNotification();

                }
            }

        }

    }

    /**
     * Attached to each map this service makes current. Every status change stamps lastChangeTime,
     * which is what makes hasUnsavedChanges true. It also sends STATUS_CHANGE with the state name
     * in STATUS and the path in FILE, and passes the change to listener when one is set.
     */
    private AudioCacheInterface.StatusListener statusListener = new AudioCacheInterface.StatusListener() {
        @Override
        public final void onStatusChanged(String fromPath, CacheItem.ItemState state) {

            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("quavonix.indie.rock.ws.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("quavonix.indie.rock.ws.extra.STATUS", state.name());
            intent.putExtra("quavonix.indie.rock.ws.extra.FILE", fromPath);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(fromPath, state);
            }

        }

    };

}
