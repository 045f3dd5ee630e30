package quavonix.indie.rock.ws;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist folder, or a web
 * address.
 */
public class AudioItem implements Parcelable {

    /** What the track is: a file to play through, or a live stream with no end. */
    public enum Type {
        AUDIO,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The names used in the track type arrays: "stream" is a live stream, anything else a file. */
        static Type fromName(String name) {
            // Case is ignored; null and any other name mean AUDIO.
            return "stream".equalsIgnoreCase(name) ? STREAM : AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    /** An asset has no scheme: it is a path inside the app's assets. */
    public boolean isAsset() {
        // A null or empty address is no asset, so empty() is neither an asset nor downloadable.
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean hasWebUri() {
        // Only these two lower-case schemes count as web.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only tracks on the web can be downloaded into the cache. */
    public boolean isDownloadable() {
        return hasWebUri();
    }

    /** The same track: the same address and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album, year and type do not count. Two null addresses are equal.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // This is false when either item is null.
        return a != null && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name and read back with valueOf.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the exact order writeToParcel writes them; the type is filled in
            // last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
