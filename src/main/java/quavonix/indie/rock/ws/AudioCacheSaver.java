/*
 * Stays in the foreground for its whole life: onCreate posts the notification before any intent is
 * handled. Each request looks up the map registered under the FILENAME extra and writes it over
 * the file of that name among the app's private files. The outcome goes out as a local broadcast
 * whose action ends in SAVED or ERROR and carries the file name, so a waiting component knows
 * which cache was written.
 */
package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name ({@link AudioCacheService#getCache}) to that
 * file in the app's files folder; reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "quavonix.indie.rock.ws.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must show a notification while it works. */
    static void runInForeground(Service service) {
        // Shared with AudioCacheUpdater. The notification uses the "audio_cache" channel id and a
        // resource id, so both services show the same single notification.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A name with no registered map is reported exactly like a failed write, as ERROR.
            if (map == null) {
                throw new IOException("No cache is registered as " + filename);
            }
            map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("quavonix.indie.rock.ws.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
