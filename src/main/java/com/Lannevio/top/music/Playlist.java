/*
 * Models a playlist as tracks plus a play position and the modes that steer it. PlaylistBuilder
 * assembles tracks from parallel arrays and build turns them into a Playlist; PlaylistLoader
 * writes a Playlist as one JSON object and reads it back, after which the loader constructor takes
 * over the loaded fields. next and previous walk either index order or a stored shuffle order,
 * which is rebuilt whenever its length no longer matches the track count.
 */
package com.Lannevio.top.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one screen, the order they play in and where playback stands. A playlist's id is
 * the asset folder of its tracks, so a builder made from an id finds that folder again.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        NONE, AUTOMATIC
    }

    /**
     * MANUAL is a press of next; TRACK_ENDED is the player reaching a track's end.
     */
    public enum AdvanceReason {
        MANUAL, TRACK_ENDED
    }

    private static final Random random = new Random();

    /**
     * Equal ids make two playlists the same for isSame; a built playlist takes the builder's id,
     * or its path when the builder has none.
     */
    String id;
    int revision;
    String name;
    String description;
    String genre;
    String artwork;
    PlaylistBuilder.BuilderSource source = PlaylistBuilder.BuilderSource.PENDING;
    String activityClassName;
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    ExpandMode expandMode = ExpandMode.NONE;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Milliseconds since the epoch at build time; save writes it and load requires it.
     */
    long lastModified;
    ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Positions into items in play order; null until the first shuffle, and replaced by playOrder
     * once its size no longer matches size().
     */
    ArrayList<Integer> shuffleOrder;
    AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex accepts only -1 or a valid index.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * The playlist a loader read from its file.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The items list and shuffle order are taken over by reference, so the loader's playlist
        // and this one share them.
        Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.revision = loaded.revision;
        this.name = loaded.name;
        this.description = loaded.description;
        this.genre = loaded.genre;
        this.artwork = loaded.artwork;
        this.source = loaded.source;
        this.activityClassName = loaded.activityClassName;
        this.folder = loaded.folder;
        this.shuffleMode = loaded.shuffleMode;
        this.expandMode = loaded.expandMode;
        this.repeatMode = loaded.repeatMode;
        this.lastModified = loaded.lastModified;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.currentIndex = loaded.currentIndex;
    }

    /**
     * Read from a boolean resource, so it can differ between resource configurations.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Two playlists are the same when they have the same id, whatever their tracks and state.
     */
    public boolean isSame(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    public int size() {
        // A null items list counts as empty, so every index check fails instead of throwing.
        return this.items != null ? this.items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any other out-of-range value is ignored and the old index is kept.
        if (index == -1 || isValidIndex(index)) {
            this.currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, so no index matches while nothing is selected.
        return index != -1 && index == this.currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    /**
     * A new random play order over all tracks.
     */
    public void shuffle() {
        // Built from scratch, so calling it again discards the previous order; with no tracks the
        // order is empty.
        this.shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            this.shuffleOrder.add(i);
        }
        Collections.shuffle(this.shuffleOrder, random);
    }

    private ArrayList<Integer> playOrder() {
        if (this.shuffleMode == ShuffleMode.SHUFFLE) {
            // A change in the track count forces a fresh shuffle, which also loses the place in
            // the old order.
            if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
                shuffle();
            }
            return this.shuffleOrder;
        }
        // Sequential order is built anew on each call as 0 to size()-1.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track after the current one in play order and returns its index. At a track's
     * end, repeat one stays on the track; past the last track, repeat all and a manual press wrap
     * to the first, otherwise -1 is returned and the current index is left as it is.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Repeat one holds only at a track's end; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && isValidIndex(this.currentIndex)) {
            return this.currentIndex;
        }
        ArrayList<Integer> order = playOrder();
        // indexOf gives -1 when the current index is -1 or absent from the order, so position 0
        // and the first track in order are chosen. Example: three tracks in sequence with current
        // 2 give position 3, past the end, so TRACK_ENDED without repeat all returns -1 and MANUAL
        // wraps to 0.
        int position = order.indexOf(this.currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Moves to the track before the current one in play order, wrapping to the last.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        ArrayList<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position is -2 and playback starts from the
        // last track in play order; from the first position it also wraps to the last.
        int position = order.indexOf(this.currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        this.currentIndex = order.get(position);
        return this.currentIndex;
    }

    /**
     * Collects playlist fields and tracks, and build copies them into a new Playlist; source
     * records progress and lets another thread stop addTracks through cancel.
     */
    public static class PlaylistBuilder {

        /**
         * Where a builder stands: PENDING before it has tracks, BUILDING while it adds them,
         * RESOURCES once they came from the resource arrays, CANCELLED when stopped.
         */
        public enum BuilderSource {
            PENDING, BUILDING, RESOURCES, CANCELLED
        }

        private String id;
        private int revision;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        String path;
        String className;
        String name;
        String description;
        String genre;
        String artwork;
        /**
         * volatile so a cancel set from another thread is seen by a running addTracks loop.
         */
        volatile BuilderSource source = BuilderSource.PENDING;
        ExpandMode expandMode = ExpandMode.NONE;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;

        public PlaylistBuilder(Context context) {
            // No id is set here, so build uses path as the id.
            this.className = context.getClass().getName();
        }

        /**
         * A builder for a new revision of the playlist with this id.
         */
        public PlaylistBuilder(String id, int revision) {
            this.id = id;
            this.path = id;
            // Given revision 3, the built playlist has revision 4.
            this.revision = revision + 1;
        }

        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Clearing first makes this a replacement, while addTracks appends.
            this.items.clear();
            return addTracks(files, titles, descriptions, trackTypes);
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled builder stays cancelled: later adds change neither its tracks nor its
            // source.
            if (isCancelled()) {
                return this;
            }
            this.source = BuilderSource.BUILDING;
            // titles, descriptions and trackTypes must be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException; a cancel between tracks keeps the tracks
            // added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                this.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromName(trackTypes[i])));
            }
            // A cancel during the loop leaves CANCELLED in place instead of RESOURCES.
            if (!isCancelled()) {
                this.source = BuilderSource.RESOURCES;
            }
            return this;
        }

        public void cancel() {
            this.source = BuilderSource.CANCELLED;
        }

        public boolean isCancelled() {
            return this.source == BuilderSource.CANCELLED;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = this.id != null ? this.id : this.path;
            playlist.revision = this.revision;
            playlist.name = this.name;
            playlist.description = this.description;
            playlist.genre = this.genre;
            playlist.artwork = this.artwork;
            playlist.source = this.source;
            playlist.activityClassName = this.className;
            playlist.folder = this.path;
            playlist.expandMode = this.expandMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.repeatMode = this.repeatMode;
            playlist.lastModified = System.currentTimeMillis();
            // A copy, so later changes to the builder do not reach the built playlist.
            playlist.items = new ArrayList<>(this.items);
            // A shuffled playlist gets its order now, sized to the copied tracks.
            if (this.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file: one JSON object with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /**
         * volatile so the read loop in load sees a CANCELLED written from another thread.
         */
        volatile LoadState state = LoadState.IDLE;
        /**
         * The save time read back from the file, in milliseconds since the epoch.
         */
        long savedTimeMillis;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return this.state == LoadState.CANCELLED;
        }

        /**
         * Reads the app-private file; a missing file throws FileNotFoundException and a file that
         * is not a playlist IOException. A cancel during the read leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            this.state = LoadState.LOADING;
            // A missing file throws from openFileInput, outside the JSON handling, so it is not
            // turned into the "Not a playlist file" error.
            try (InputStream stream = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = stream.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
                // A cancelled read returns without parsing, keeping the previous playlist and the
                // CANCELLED state.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                // Optional keys use a null fallback, so a key absent from the file reads back as
                // null; source, the three modes, lastModified, items and savedTime are required,
                // and without them the load fails.
                loaded.id = json.optString("id", null);
                loaded.revision = json.optInt("revision");
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.genre = json.optString("genre", null);
                loaded.artwork = json.optString("artwork", null);
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // turns into FAILED and an IOException, like malformed JSON.
                loaded.source = PlaylistBuilder.BuilderSource.valueOf(json.getString("source"));
                loaded.activityClassName = json.optString("activityClassName", null);
                loaded.folder = json.optString("folder", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.lastModified = json.getLong("lastModified");
                // A file without currentIndex starts with no current track.
                loaded.currentIndex = json.optInt("currentIndex", -1);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Each item needs a type name; uri, title, description, artist, album and year
                    // may be absent.
                    AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null), item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    loaded.items.add(audioItem);
                }
                // Without a stored order, playOrder shuffles afresh the first time a shuffled
                // playlist is walked.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                this.savedTimeMillis = json.getLong("savedTime");
                this.playlist = loaded;
                // The playlist and save time are replaced only after the whole file has parsed, so
                // a failed load keeps the previous ones.
                this.state = LoadState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                this.state = LoadState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        public void save(DataOutputStream stream) throws IOException {
            // Needs a playlist whose source and mode fields are non-null, since their names are
            // written.
            Playlist p = this.playlist;
            try {
                JSONObject json = new JSONObject();
                // Taken at write time rather than from the playlist; load reads it back into
                // savedTimeMillis.
                json.put("savedTime", System.currentTimeMillis());
                json.put("id", p.id);
                json.put("revision", p.revision);
                // A null value makes org.json drop the key, which the null fallbacks in load read
                // back as null.
                json.put("name", p.name);
                json.put("description", p.description);
                json.put("genre", p.genre);
                json.put("artwork", p.artwork);
                json.put("source", p.source.name());
                json.put("activityClassName", p.activityClassName);
                json.put("folder", p.folder);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("expandMode", p.expandMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("lastModified", p.lastModified);
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : p.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    // Written only when present, matching the optional read in load.
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // Only the UTF-8 JSON text is written, with no length or terminator, so one file
                // holds one playlist for load to read back.
                stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
