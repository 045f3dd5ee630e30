package quavonix.indie.rock.ws;

/**
 * Hears what a stream server says of its stream, or that it could not be asked.
 */
public interface StreamInfoListener {
    void onStreamInfo(StreamMetadata metadata);

    /**
     * Called for no answer, a status other than 200, or a page that is not a status line.
     */
    void onStreamInfoFailed();
}
