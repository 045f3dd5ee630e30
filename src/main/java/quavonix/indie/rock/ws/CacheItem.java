package quavonix.indie.rock.ws;

/**
 * What the audio cache knows of one track: the file it is kept in, whether that file is
 * complete, and what is happening to the track now.
 */
public class CacheItem {

    public enum ItemState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public String fileName;
    /**
     * Items start in NONE until the cache gives them a state.
     */
    public ItemState state = ItemState.NONE;
    /** The size the track was last known to have, in bytes. */
    public int size;
    /** Where the download in progress is written. */
    public String tempPath;

    /**
     * Outside this package, items can only be made through empty().
     */
    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * A placeholder item with an empty file name, state NONE and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
