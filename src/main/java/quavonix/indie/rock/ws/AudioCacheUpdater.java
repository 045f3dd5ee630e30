package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the current one (SET_DOWNLOADED): the
 * registered map, or else the file, gets the record, and the file is written; reports SAVED with
 * the download's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "quavonix.indie.rock.ws.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored and get no broadcast.
        if (!"quavonix.indie.rock.ws.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            // The registered map is used first, so the cache in memory also learns of the
            // download. Otherwise the file is read, or a new map made when there is none.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setItemFlag(key, true);
            map.setItemState(key, CacheItem.ItemState.DOWNLOADED);
            // The file is written even when the map came from the registry.
            map.write(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("quavonix.indie.rock.ws.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so the receiver can tell which download this
        // was.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
