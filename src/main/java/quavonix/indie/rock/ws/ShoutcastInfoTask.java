package quavonix.indie.rock.ws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a live stream for its status page (/7.html) and reads it into
 * {@link StreamMetadata}.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, StreamMetadata> {

    private final StreamInfoListener listener;

    public ShoutcastInfoTask(StreamInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            // Only the scheme, host and port survive: "/7.html" replaces the stream's path and
            // query.
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // With 10-second limits on connecting and on each read, a silent server ends in
            // onStreamInfoFailed, not a hang.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends the stream itself, not its status, to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // A status page is short; more than 64 KB is a stream.
                while ((count = in.read(buffer)) > 0 && page.size() < 65536) {
                    page.write(buffer, 0, count);
                }
            }
            return StreamMetadata.parse(page.toString("UTF-8"));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread; every failure reaches it as null.
     */
    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null) {
            listener.onStreamInfo(metadata);
        } else {
            listener.onStreamInfoFailed();
        }
    }
}
