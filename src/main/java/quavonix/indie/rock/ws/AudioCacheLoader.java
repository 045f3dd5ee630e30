/*
 * Runs on the IntentService worker thread, one request at a time. It looks up the cache file named
 * by the FILENAME extra among the app's private files, parses it and hands the map to
 * AudioCacheService. It then tells local receivers the outcome.
 */
package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and registers its map with
 * {@link AudioCacheService#putCache}; reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "quavonix.indie.rock.ws.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // The capacity comes from the service's default size, not from the file. A parse
                // failure arrives here as an IOException.
                AudioCacheService.putCache(filename, AudioCacheMap.read(file, AudioCacheService.defaultCacheSize()));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The outcome is the suffix of the action, so a receiver registers for LOADED,
        // FILE_NOT_FOUND or ERROR separately. The file name tells it which cache was meant.
        Intent broadcast = new Intent("quavonix.indie.rock.ws.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // Passed through unchanged, defaulting to false, so the receiver decides what happens to
        // the loaded map.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
