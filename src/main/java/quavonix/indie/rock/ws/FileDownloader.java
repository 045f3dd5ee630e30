package quavonix.indie.rock.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads one file a request, over HTTP, into a temporary file beside its destination, which
 * takes its place when complete. Reports DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or
 * ERROR, each with the request's extras. CANCEL stops a download of that address, running or
 * queued.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "quavonix.indie.rock.ws.extra.";
    private static final String ACTION_CANCEL = "quavonix.indie.rock.ws.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "quavonix.indie.rock.ws.FileDownloader.broadcast.";

    /** Addresses whose downloads are cancelled; written on the main thread, read by the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here, on the main thread, as they arrive. The worker handles one
        // intent at a time, so recording them in onHandleIntent would wait behind the very
        // download they should stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel intent also reaches the worker queue, but it was already recorded in
        // onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File destination = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File temp = new File(destination.getPath() + ".part");
        // A download queued before its cancel arrived is dropped here without any network access.
        if (cancelled.remove(fromUri)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        // An existing destination counts as done unless the request asks to overwrite it.
        if (destination.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        // This TO_PATH replaces the request's own, so DOWNLOADING and PROGRESS name the temporary
        // file.
        Intent downloading = new Intent().putExtra(EXTRA + "TO_PATH", temp.getPath());
        broadcast(intent, "DOWNLOADING", downloading);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                for (String mimeType : refused) {
                    // Types are matched by prefix in lower case, so "text/html; charset=UTF-8" is
                    // refused by an entry "text/html". Entries must be lower case to match
                    // anything.
                    if (type.toLowerCase().startsWith(mimeType)) {
                        throw new IOException(type + " is not accepted from " + fromUri);
                    }
                }
            }
            // This is -1 when the length is unknown. Then done never equals total, and progress
            // comes only in 64 KB steps. For 100000 bytes, a report is sent near 65536 bytes and
            // another at 100000 bytes.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Cancellation is checked once per read, so it takes effect within one 16 KB
                    // buffer. The stream is closed before its file is deleted.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        temp.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is reported at most once for every 64 KB.
                    if (done - lastReport >= 65536 || done == total) {
                        lastReport = done;
                        broadcast(intent, "PROGRESS", new Intent()
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total)
                                .putExtra(EXTRA + "TO_PATH", temp.getPath()));
                    }
                }
            }
            // The streams are closed by now, so the destination only ever appears complete.
            if (!temp.renameTo(destination)) {
                throw new IOException("Unable to move " + temp + " to " + destination);
            }
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            // Every failure removes the partial file. An existing destination is left untouched.
            temp.delete();
            broadcast(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends a result with the request's extras, and the given ones over them. */
    private void broadcast(Intent request, String result, Intent extras) {
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so the given extras replace any with the same key.
        broadcast.putExtras(request);
        if (extras != null) {
            broadcast.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
