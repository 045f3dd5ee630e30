package quavonix.indie.rock.ws;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the tasks that look up what a track is, off the main thread. The tag readers share
 * how tags are read and reported; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the title, artist, album and year tags of the source set on the retriever. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /** Tells the listener the tags read; a track whose tags could not be read has none. */
    static void report(TrackInfoListener listener, String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}
