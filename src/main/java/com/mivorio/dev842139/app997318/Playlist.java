/*
 * Holds a page's ordered AudioItem tracks with a current index, and moves through them by next and
 * previous, which share step, either in list order or through a shuffled order of indexes that
 * step rebuilds when it is missing or no longer fits the track count. PlaylistExpander builds a
 * Playlist from a page's string arrays and reads each m3u entry into tracks; its volatile state
 * lets a cancel() made on another thread stop the loops between entries and lines. PlaylistLoader
 * saves a playlist as json in the app's private files and reads it back, and load must run before
 * parse. hasSameTracks compares playlists through a URL hash that each playlist caches until
 * resetComparisonCache bumps a shared counter.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.content.res.Resources;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks of an audio page, the current one, and how the player moves through them. */
public final class Playlist {

    /**
     * OFF stops at either end; ONE_TRACK replays only a track that ended, so a manual next still
     * moves on and, like ALL_TRACKS, wraps past the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * In SHUFFLE, step walks the indexes in order instead of the list itself.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from: AUTOMATIC, built by the app from the page's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the player moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    /** The asset folder that asset tracks are relative to. */
    public String folder;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state for this playlist's current track, as AudioService last set it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list handed to the constructor, kept as it is and not copied.
     */
    private final List<AudioItem> items;
    /**
     * -1 when the playlist was built with no tracks; setCurrentIndex only accepts indexes within
     * the list.
     */
    private int currentIndex;
    /**
     * A permutation of the track indexes for shuffle mode, with the current track first when it
     * was made; null until the first shuffle.
     */
    private List<Integer> order;

    /**
     * Shared by every playlist: a cached hash counts only while its hashGeneration equals this
     * counter.
     */
    private static int comparisonGeneration;
    /**
     * Starts at -1, unlike the counter's starting 0, so the first tracksHash call always computes.
     */
    private int hashGeneration = -1;
    private int tracksHash;

    Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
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

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Out-of-range indexes are ignored, so parse given currentIndex 5 for 3 tracks keeps 0.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The first track that matches, or -1 when none does.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (Equality.equal(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order for shuffle mode; the current track stays first. */
    public void shuffle() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // An empty list has current index -1, which must not go into the order.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. A track that ended is repeated in ONE_TRACK mode; past the
     * last track the list starts again unless repeat is OFF. Returns false when it did not move.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Returns true with currentIndex unchanged, so the same track is the current one again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; before the first one only when repeat is on. */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int delta) {
        // A track count that changed since the last shuffle makes a new order, which again starts
        // at the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) {
            shuffle();
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // In shuffle mode the position is where the current index stands in order, not the index
        // itself.
        int position = shuffled ? order.indexOf(currentIndex) : currentIndex;
        int target = position + delta;
        // Adding the size first keeps the remainder non-negative: with 5 tracks, -1 becomes 4 and
        // 5 becomes 0.
        if (target < 0 || target >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            target = (target + items.size()) % items.size();
        }
        // A shuffled position is mapped back to the track index it holds.
        currentIndex = shuffled ? order.get(target) : target;
        return true;
    }

    /** Whether both stand for the same playlist (same id), whatever their tracks. */
    public boolean isSameAs(Playlist other) {
        return other != null && Equality.equal(id, other.id);
    }

    /** Whether both hold the same tracks in the same order. */
    public boolean hasSameTracks(Playlist other) {
        // A different size or URL hash proves the lists differ without walking them; equal hashes
        // can still collide, so the tracks are then compared one by one.
        if (other == null || other.size() != size() || other.tracksHash() != tracksHash()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the other is this very playlist, not a copy of it loaded or expanded again. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Drops the track hashes that comparisons keep, after playlists were replaced or expanded. */
    public static void resetComparisonCache() {
        // One increment makes every playlist's cached hash stale at once, without visiting the
        // playlists.
        comparisonGeneration++;
    }

    private int tracksHash() {
        if (hashGeneration != comparisonGeneration) {
            String[] urls = new String[items.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = items.get(i).url;
            }
            // With seed 0 this equals Arrays.hashCode of the URLs, so only the URLs and their
            // order count.
            tracksHash = HashCodes.hash(0, urls);
            hashGeneration = comparisonGeneration;
        }
        return tracksHash;
    }

    /** Whether the page's arrays name a playlist entry that has to be expanded into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Only the pairs both arrays have are checked, and a PLAYLIST entry with an empty file
        // name does not count.
        Resources r = context.getResources();
        String[] types = r.getStringArray(trackTypesResId);
        String[] files = r.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Builds a playlist from a page's arrays; PLAYLIST entries (m3u, an asset or a URL) become their tracks. */
    public static final class PlaylistExpander {
        public String id;
        public String name;
        /**
         * Asset m3u files are opened under this folder, as "audio/" plus the file name.
         */
        public String folder = "audio";
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() on another thread is seen by the loops in expand and
         * addTracksOf.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            this.context = context.getApplicationContext();
        }

        public PlaylistExpander(String id, String name) {
            this(MivorioApplication.getAppContext());
            this.id = id;
            this.name = name;
        }

        /**
         * Reads the arrays through the context given here, not the one the expander holds.
         */
        public PlaylistExpander loadFromResources(Context context, int filesResId, int titlesResId,
                                                  int descriptionsResId, int trackTypesResId) {
            Resources r = context.getResources();
            return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
                    r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel made before expand stays, so nothing is read and build returns null.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            try {
                // The state is checked before each entry; titles, descriptions and types missing
                // from shorter arrays are passed on as null.
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    AudioItem.Type type = AudioItem.Type.parse(i < trackTypes.length ? trackTypes[i] : null);
                    if (type == AudioItem.Type.PLAYLIST) {
                        addTracksOf(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
                // An expansion cancelled meanwhile stays CANCELLED instead of becoming DONE.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /**
         * A network URL is read from the web, any other source as an asset under folder; every
         * track gets the PLAYLIST entry's description, and the entry's own title is not used.
         */
        private void addTracksOf(String source, String description) throws IOException {
            InputStream in = URLUtil.isNetworkUrl(source)
                    ? new URL(source).openStream() : context.getAssets().open(folder + "/" + source);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line, title = null;
                while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        // The text after the first comma names the next track: "#EXTINF:123,Artist
                        // - Song" gives "Artist - Song"; a line without a comma gives the whole
                        // line, since indexOf's -1 plus one is 0.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Blank lines and other # lines are skipped; the title is used by one
                        // track only.
                        items.add(new AudioItem(line, title, description, URLUtil.isNetworkUrl(line) ? AudioItem.Type.URL : AudioItem.Type.ASSET));
                        title = null;
                    }
                }
            }
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander builds an empty playlist, and each expand call appends to the
            // same items.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            // The playlist gets its own copy, so later expand calls leave it as it is.
            Playlist p = new Playlist(new ArrayList<>(items));
            p.id = id;
            p.name = name;
            p.folder = folder;
            p.ownerClassName = ownerClassName;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /** Reads and writes a playlist as json in the app's files. */
    public static final class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread may set it, and load stops reading once it leaves
         * RUNNING.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read by {@link #load} was last written. */
        public long timestamp;
        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            // A missing file makes FileInputStream throw FileNotFoundException, which the catch
            // below marks FAILED and rethrows.
            File file = context.getFileStreamPath(fileName);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && state == LoaderState.RUNNING; ) {
                    bytes.write(buffer, 0, n);
                }
                json = bytes.toString("UTF-8");
                timestamp = file.lastModified();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A state changed during reading is kept instead of becoming DONE.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /** The playlist in the file that {@link #load} read. */
        public Playlist parse(Context context) throws IOException {
            // Exceptions from the json and from enum valueOf, which throws
            // IllegalArgumentException for an unknown name, are all turned into IOException, so
            // callers catch one type.
            try {
                JSONObject o = new JSONObject(json);
                JSONArray a = o.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject t = a.getJSONObject(i);
                    // A missing url, title, description or type reads as an empty string; album,
                    // artist and year read as null.
                    AudioItem item = new AudioItem(t.optString("url"), t.optString("title"),
                            t.optString("description"), AudioItem.Type.parse(t.optString("type")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = o.optString("id", null);
                p.name = o.optString("name", null);
                p.folder = o.optString("folder", null);
                p.ownerClassName = o.optString("ownerClassName", null);
                // A json null reads back as the text "null", which valueOf rejects.
                p.source = o.has("source") ? PlaylistSource.valueOf(o.getString("source")) : null;
                p.shuffleMode = ShuffleMode.valueOf(o.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(o.optString("repeatMode", RepeatMode.OFF.name()));
                // Defaults to the first track; an index out of range leaves the constructor's 0,
                // or -1 for no tracks.
                p.setCurrentIndex(o.optInt("currentIndex", 0));
                return p;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, replacing any earlier file of that name.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray a = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is null, so null album, artist or year are
                    // not written, and parse reads them back as null.
                    a.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                JSONObject o = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", a);
                out.write(o.toString().getBytes("UTF-8"));
                // Set before the stream closes; a failure on close still reaches the IOException
                // catch below and turns it into FAILED.
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // The json error is wrapped, so callers see only IOException.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
