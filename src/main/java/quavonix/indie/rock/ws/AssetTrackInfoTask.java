/*
 * Points a MediaMetadataRetriever at a track from the app's assets, so the inherited task can read
 * its tags. The asset descriptor is closed afterwards, whether or not the retriever accepted it.
 */
package quavonix.indie.rock.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) throws IOException {
        try {
            // The offset and length mark the track's bytes inside the packed asset file, which the
            // descriptor shares with other assets.
            retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
        } finally {
            track.close();
        }
    }
}
