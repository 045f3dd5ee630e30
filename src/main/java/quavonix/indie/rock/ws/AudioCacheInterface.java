/*
 * Declares what a bound client can ask of the audio cache, each call keyed by a track's source
 * address (fromPath). The calls cover record state, size and the downloaded flag, starting and
 * cancelling downloads, and where cached files live.
 */
package quavonix.indie.rock.ws;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheInterface {

    /** Hears each change of an item's state. */
    interface StatusListener {
        /**
         * Gets the same key the record is stored under, with its state after the change.
         */
        void onStatusChanged(String fromPath, CacheItem.ItemState state);
    }

    void setItemSize(String fromPath, int size);

    void updateItem(String fromPath, int size, CacheItem.ItemState state);

    boolean queueDownload(String fromPath);

    boolean download(String fromPath, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    void cancelDownload(String fromPath);

    void setItemFlag(String fromPath, boolean downloaded);

    boolean deleteItem(String fromPath);

    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);

    String getCacheDirectory();

    CacheItem getItem(String fromPath);

    String getFilePath(String fromPath);

    String getFileName(String fromPath);

    boolean isDownloaded(String fromPath);

    boolean containsItem(String fromPath);
}
