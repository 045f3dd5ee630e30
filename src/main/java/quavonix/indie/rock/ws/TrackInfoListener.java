package quavonix.indie.rock.ws;

/**
 * Hears the tags read from a track; each may be null when the track does not have it.
 */
public interface TrackInfoListener {
    /**
     * Called on the main thread; all four are null when the track could not be read.
     */
    void onTrackInfo(String title, String artist, String album, String year);
}
