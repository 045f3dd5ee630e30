package quavonix.indie.rock.ws;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class RemoteTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String track) {
        // Giving a header map makes the retriever treat track as a network address; the empty map
        // sends no extra headers.
        retriever.setDataSource(track, new HashMap<String, String>());
    }
}
