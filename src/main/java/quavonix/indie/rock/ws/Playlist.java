package quavonix.indie.rock.ws;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. Built by a
 * {@link PlaylistExpander}, kept on disk by a {@link PlaylistStorage}.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum Kind {
        AUTOMATIC
    }

    /** Why the playlist moves on: the listener asked, or the track played to its end. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /** The assets folder that asset tracks are played from. */
    static final String ASSET_FOLDER = "audio";

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String folder;
    public String description;
    public String artist;
    public String genre;
    public String imageUrl;
    public String ownerClassName;
    public Kind kind = Kind.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 means there is no current track. setCurrentIndex does not check its argument, so
     * getCurrentItem returns null for any index out of range.
     */
    private int currentIndex = -1;
    /** The shuffled play order, made on the first shuffle. */
    private List<Integer> shuffledOrder;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** Nothing needs preparing before playlists are matched; kept for callers. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // This is false for -1 even when the current index is -1.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks are matched by isSameAs. The first match wins, and -1 means no track matched.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order; the current track comes first in it. */
    public void shuffle() {
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        // The current track is moved to the front, so the new order starts with what is playing
        // and next() moves on to another track. With current 2, [3,2,0,4,1] becomes [2,3,0,4,1].
        Collections.shuffle(shuffledOrder, RANDOM);
        if (isValidIndex(currentIndex)) {
            shuffledOrder.remove(Integer.valueOf(currentIndex));
            shuffledOrder.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // The sequential order is rebuilt on every call as 0..n-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track that follows in the play order and returns its index. A track that ended
     * is played again under ONE_TRACK; past the last track the list starts over unless repeat is
     * OFF, when -1 is returned and the current track stays.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // ONE_TRACK repeats only a track that ended. A manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // When the current index is not in the order, as with -1, indexOf gives -1 and playing
        // starts at the first track of the order.
        int position = order.indexOf(currentIndex) + 1;
        // With three tracks in sequence and current 2, position 3 gives -1 under OFF and wraps to
        // 0 under ALL_TRACKS. A manual next under ONE_TRACK also wraps.
        if (position >= order.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the track before the current one in the play order, as {@link #next} moves on. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, the position is -2. Because the index is not valid, previous goes
        // to the last track even under OFF. Only the first track under OFF returns -1.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF && isValidIndex(currentIndex)) {
                return -1;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** The same playlist, possibly rebuilt: the same id. */
    public boolean isSame(Playlist other) {
        // A playlist with a null id is never the same as any playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared in pairs by isSameAs, so the same tracks in another order do not
            // match.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A playlist is expandable when one of its entries is a remote M3U playlist. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String file : context.getResources().getStringArray(filesResId)) {
            if (isRemotePlaylist(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean isRemotePlaylist(String file) {
        String lower = file.toLowerCase(Locale.ROOT);
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && lower.split("[?#]")[0].endsWith(".m3u");
    }

    /**
     * Builds a playlist from the track arrays. Each entry becomes one track, except a remote M3U
     * playlist, which is fetched and gives one track per entry.
     */
    public static class PlaylistExpander {
        private final String id;
        public String name;
        public String folder = ASSET_FOLDER;
        public Kind kind = Kind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String artist;
        public String genre;
        public String imageUrl;

        /**
         * Tracks from every expand call are collected here. build copies them, so a later expand
         * leaves built playlists alone.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /** An expansion goes through the same states as a load or save. */
        private volatile PlaylistStorage.StorageState state = PlaylistStorage.StorageState.PENDING;

        public PlaylistExpander(Context context) {
            // Id and name stay null, so the built playlist has a null id and isSame never matches
            // it.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled and adds nothing.
            if (state == PlaylistStorage.StorageState.CANCELLED) {
                return this;
            }
            state = PlaylistStorage.StorageState.RUNNING;
            // The loop stops at the first failed fetch or at a cancel. Later entries are not
            // added.
            for (int i = 0; i < files.length && state == PlaylistStorage.StorageState.RUNNING; i++) {
                // A missing title falls back to the entry itself, and a missing description to an
                // empty string.
                String title = i < titles.length ? titles[i] : files[i];
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.fromName(i < types.length ? types[i] : null);
                if (isRemotePlaylist(files[i])) {
                    try {
                        addRemotePlaylist(files[i], description, type);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // After a failed fetch, build returns null, even though earlier tracks
                        // were collected.
                        state = PlaylistStorage.StorageState.ERROR;
                    }
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            // Only a run that was neither cancelled nor failed becomes DONE.
            if (state == PlaylistStorage.StorageState.RUNNING) {
                state = PlaylistStorage.StorageState.DONE;
            }
            return this;
        }

        /** Fetches an M3U playlist; "#EXTINF:seconds,title" names the entry after it. */
        private void addRemotePlaylist(String url, String description, AudioItem.Type type) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && state == PlaylistStorage.StorageState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Song" names the next entry "Song". Without a comma, the
                        // entry is named by its own line.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        items.add(new AudioItem(uri, title != null && title.length() > 0 ? title : line, description, type));
                        // An EXTINF title applies only to the entry right after it.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when a fetch failed or the expansion was cancelled. */
        public Playlist build() {
            if (state == PlaylistStorage.StorageState.ERROR || state == PlaylistStorage.StorageState.CANCELLED) {
                return null;
            }
            // The id falls back to the name.
            Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.description = description;
            playlist.artist = artist;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public boolean isRunning() {
            return state == PlaylistStorage.StorageState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistStorage.StorageState.PENDING;
        }

        public boolean isCancelled() {
            return state == PlaylistStorage.StorageState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistStorage.StorageState.CANCELLED;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's files folder; timestamp is the file's last
     * modification time.
     */
    public static class PlaylistStorage {

        public enum StorageState {
            PENDING,
            RUNNING,
            DONE,
            ERROR,
            CANCELLED
        }

        /**
         * Any state other than RUNNING, when set from another thread, stops a load between reads,
         * and nothing is parsed.
         */
        public volatile StorageState state = StorageState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // For a missing file the timestamp and playlist keep their old values.
            if (!file.exists()) {
                state = StorageState.ERROR;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            String text;
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0 && state == StorageState.RUNNING) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            }
            // An interrupted load keeps the previous playlist and whatever state the other thread
            // set.
            if (state != StorageState.RUNNING) {
                return;
            }
            try {
                playlist = fromJson(new JSONObject(text));
                state = StorageState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = StorageState.ERROR;
                throw new IOException("Not a playlist: " + file.getPath(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            // MODE_PRIVATE replaces the whole file. If closing it fails, the catch sets ERROR over
            // the DONE set inside.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                state = StorageState.DONE;
            } catch (JSONException | IOException e) {
                state = StorageState.ERROR;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * This is null until a load succeeds, unless a playlist was given to the constructor.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean hasError() {
            return state == StorageState.ERROR;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public boolean isRunning() {
            return state == StorageState.RUNNING;
        }

        public boolean isPending() {
            return state == StorageState.PENDING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            // org.json leaves out keys whose value is null. fromJson requires id, kind, both
            // modes, currentIndex and each track's uri and type, and reads the rest as optional.
            JSONObject json = new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("description", playlist.description)
                    .put("artist", playlist.artist)
                    .put("genre", playlist.genre)
                    .put("imageUrl", playlist.imageUrl)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("kind", playlist.kind.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year)
                        .put("type", item.type.name()));
            }
            return json.put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            // Playback state is not saved, so a loaded playlist starts as Stopped.
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            playlist.artist = json.optString("artist", null);
            playlist.genre = json.optString("genre", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.kind = Kind.valueOf(json.getString("kind"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
