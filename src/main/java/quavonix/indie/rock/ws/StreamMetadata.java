package quavonix.indie.rock.ws;

/**
 * What a SHOUTcast server reports of its stream on its status page /7.html:
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
public class StreamMetadata {

    /**
     * Its fields are public and writable, and a write shows wherever empty() is returned.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 while the source is connected, 0 while the server is up but off the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared instance that stands for no information. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** Reads a status line; tags around it are dropped. Throws when it is not one. */
    static StreamMetadata parse(String page) {
        // The limit of 7 keeps commas in the title: "3,1,9,100,5,128,A, B" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a stream status line: " + page);
        }
        StreamMetadata metadata = new StreamMetadata();
        // A non-number throws NumberFormatException, which ShoutcastInfoTask turns into a failure.
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
