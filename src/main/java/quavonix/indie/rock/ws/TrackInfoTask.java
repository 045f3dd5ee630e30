package quavonix.indie.rock.ws;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The base of the tasks that look up what a track is, off the main thread; a cancelled task
 * reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the title, artist, album and year tags of a track; a track it cannot read has none. */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, String[]> {
        private final TrackInfoListener listener;

        TagTask(TrackInfoListener listener) {
            this.listener = listener;
        }

        /** Points the retriever at the track. */
        abstract void setSource(MediaMetadataRetriever retriever, Params track) throws IOException;

        /**
         * SafeVarargs needs the method to be final; the generic array is only read.
         */
        @SafeVarargs
        @Override
        protected final String[] doInBackground(Params... tracks) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first track is read; any further ones are ignored.
                setSource(retriever, tracks[0]);
                return new String[]{
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Four nulls, so the listener is still called once, with no tags.
                return new String[4];
            } finally {
                try {
                    // Runs after a failed read too; release declares IOException in the SDK
                    // compiled against, so it is caught here.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            // Not reached for a cancelled task, since AsyncTask calls onCancelled instead.
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
