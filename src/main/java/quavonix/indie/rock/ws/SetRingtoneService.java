/*
 * Handles each intent on the IntentService worker thread. It reads the item, asset folder and
 * sound type extras, copies the track's bytes into the public folder for that type, inserts a
 * media store row flagged for the same type, and makes that row's content URI the system default.
 * A success or any caught IOException or RuntimeException ends in one local broadcast,
 * RINGTONE_SET carrying the URI or ERROR carrying the message.
 */
package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm sound (4): copies
 * it into the shared folder for that kind of sound, registers it with the media store and sets it
 * as the default. Reports RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and broadcast action is this prefix plus a short name, so senders and receivers
     * must build the same strings.
     */
    private static final String PREFIX = "quavonix.indie.rock.ws.SetRingtoneService.";

    public SetRingtoneService() {
        // The name is given to the worker thread IntentService creates.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item may be null when the extra is missing, and the folder may be null; both cases
        // are handled below.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as the success broadcast and is swapped for ERROR in the catch.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // A null item or a live stream goes down the same ERROR path as a failed copy.
            if (item == null || item.type.isLiveStream()) {
                throw new IOException("A live stream has no file to set as a sound");
            }
            // Alarm and notification get their own folders and every other type value falls
            // through to Ringtones; for example, type 4 gives Environment.DIRECTORY_ALARMS.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File target = new File(Environment.getExternalStoragePublicDirectory(directory),
                    AudioCacheMap.fileNameFor(item.uri));
            // The result of mkdirs is not checked; if the folder is still missing, the
            // FileOutputStream below throws and the intent ends in ERROR.
            target.getParentFile().mkdirs();
            // Both streams are closed before the media store row is written, even when the copy
            // fails partway.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[16384];
                int count;
                // Copies in 16 KB chunks until read reports the end of the stream.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            // The DATA column ties the new row to the copied file's absolute path.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
            // Each flag is true only for its own type, so type 2 marks the row as a notification
            // sound only.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            // A null from insert means no row was made, and that is reported as an error.
            if (uri == null) {
                throw new IOException("The media store did not take " + target);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // The URI extra is added only on success.
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // The success intent is discarded, and String.valueOf turns a null message into the
            // text "null" rather than leaving the extra out.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // As a local broadcast, only receivers registered inside this app's process hear the
        // result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The track's bytes: from the assets, from the audio cache once downloaded, else from the web. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder means the item's uri is the asset path itself; folder
            // "songs" with uri "a.mp3" opens "songs/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        File cached = new File(AudioCacheMap.pathFor(item.uri));
        // A cached copy is read first; otherwise the uri is opened as a URL, and a malformed one
        // throws an IOException that becomes ERROR.
        return cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
    }
}
