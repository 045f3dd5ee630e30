package quavonix.indie.rock.ws;

/**
 * How tracks reach the player.
 */
public enum PlaybackType {
    /**
     * This is the only constant, so a non-null value is always STREAM.
     */
    STREAM
}
