/*
 * Holds one screen's tracks with a current index, shuffle and repeat modes and descriptive fields,
 * and moves that index through previous and next according to the modes. Playlists are built by
 * PlaylistExpander from a screen's resource arrays, or restored by PlaylistLoader from a JSON file
 * it also writes; both run on worker threads and check a volatile state so another thread can
 * cancel them. The finished Playlist is then used without locks on the main thread, which
 * checkIntegrity enforces.
 */
package com.gallabex;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a current index and the player's shuffle and repeat modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's next; END_OF_TRACK follows a finished track. */
    public enum AdvanceType { MANUAL, END_OF_TRACK }

    /** How the playlist is filled from its screen's resource arrays. */
    public enum ExpandMode { AUTOMATIC }

    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /** The screen whose playlist this is. */
    public String activityClassName;
    public ExpandMode expandMode;
    public String description;
    public String source;
    public String version;
    public String updated;
    public String creator;
    public String genre;
    public String imageUrl;
    public Map<String, String> settings;
    public Map<String, String> options;
    public Map<String, String> properties;
    public Map<String, String> attributes;
    public Map<String, String> extras;

    /**
     * Package-visible so the loader and expander fill it directly; next and previous walk it in
     * list order.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * The methods here keep it either a valid index or -1.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public void add(AudioItem item) {
        items.add(item);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 means no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range value, a stale index included, becomes -1: with 3 tracks, 3 or -5 both
        // give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        // The -1 guard keeps -1 from counting as current when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    /** Moves to the previous track; the first wraps to the last when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With 3 tracks: index 2 goes to 1; at 0 with ALL_TRACKS it wraps to 2, otherwise it stays
        // 0; with no current track (-1) it starts from the last, 2.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the next track. At the end of a track, ONE_TRACK stays on it. Past the last
     * track, ALL_TRACKS wraps to the first and OFF leaves no current track.
     */
    public void next(AdvanceType advanceType) {
        // An empty list always ends with no current track.
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (advanceType == AdvanceType.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            // Repeating one track, the finished track plays again; a MANUAL next still moves on,
            // and with no current track the branches below start at 0.
            return;
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || advanceType == AdvanceType.MANUAL) {
            // Past the last track a MANUAL next always wraps, even with repeat OFF: with 3 tracks
            // at index 2, END_OF_TRACK with OFF gives -1 while MANUAL gives 0.
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        // The current item is remembered before shuffling and found again with indexOf, which
        // returns the first equal item, so the same track stays current at its new position.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The URI of the track at the index, or null for an index out of range. */
    public String getItemUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /** The index of the first track from the same source as the item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with the URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other is the same playlist (same id), whatever its tracks' order. */
    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, so id-less playlists are never the same, not even one with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** True when both hold the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Sizes are compared first, so the loop never indexes past the shorter list.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.same(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other is the same playlist in the same order and at the same track. */
    public boolean isEqualTo(Object other) {
        // An object is always equal to itself, even with a null id that isSamePlaylist would
        // reject.
        if (this == other) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // Cheap checks come first; the track-by-track comparison runs last.
        return isSamePlaylist(playlist) && currentIndex == playlist.currentIndex
                && hasSameOrder(playlist);
    }

    /**
     * Checks that the caller runs on the main thread, where the screens and AudioService share
     * Playlist objects without locks (the playlist managers' worker threads hand theirs over by
     * posting to it).
     *
     * @throws IllegalStateException on any other thread
     */
    public static void checkIntegrity() {
        // A thread without a Looper gives null, which also fails this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("A shared playlist is used off the main thread");
        }
    }

    /**
     * True when the screen's tracks come (partly) from the network: files at a URL or live
     * streams. Such a playlist is expanded by its playlist manager and kept in a saved file; a
     * playlist of assets alone is built right away. The types array comes first.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; a non-ASSET type with an empty file entry does not count, so
        // a screen whose only non-asset rows have blank files is built right away.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) != AudioItem.Type.ASSET
                    && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
     * saved. Another thread may set {@link #state} to CANCELLED, which stops a read or write in
     * progress.
     */
    public static class PlaylistLoader {

        /**
         * READY is left through READING or WRITING; DONE and ERROR end an operation; CANCELLED,
         * once set by another thread, is final, because enter refuses every move out of it.
         */
        public enum LoaderState { READY, READING, WRITING, DONE, CANCELLED, ERROR }

        /**
         * Reads and writes go in pieces of this many chars or bytes, so a cancel is noticed
         * between pieces.
         */
        private static final int CHUNK = 4096;

        /**
         * Volatile so a cancel written by another thread is seen by the reading or writing thread
         * at its next check.
         */
        public volatile LoaderState state = LoaderState.READY;

        /** When the file read was written (System.currentTimeMillis at the save). */
        public long savedTimeMillis;

        private Playlist playlist;

        /** For reading. */
        public PlaylistLoader() {
        }

        /** For writing the playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** True when the file read was not a playlist. */
        public boolean hasError() {
            return state == LoaderState.ERROR;
        }

        /**
         * Lets enter compare-and-set the volatile state field without a lock.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /**
         * Moves to the state unless cancelled; false when cancelled. The move is atomic, so a
         * cancel from another thread is never overwritten.
         */
        private boolean enter(LoaderState next) {
            LoaderState current;
            do {
                // If a cancel lands between this read and the compare-and-set, the set fails and
                // the loop re-reads, now seeing CANCELLED and returning false.
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
            } while (!STATE.compareAndSet(this, current, next));
            return true;
        }

        /**
         * Reads the file and its saved time. A missing file throws FileNotFoundException; a file
         * that is no playlist leaves {@link #hasError()} true.
         */
        public void readFile(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and returns quietly; getPlaylist then stays null.
            if (!enter(LoaderState.READING)) {
                return;
            }
            try {
                StringBuilder text = new StringBuilder();
                try (InputStream in = new AtomicFile(new File(context.getFilesDir(), filename)).openRead();
                        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    char[] buffer = new char[CHUNK];
                    int count;
                    while ((count = reader.read(buffer)) != -1) {
                        // A cancel between chunks stops the read; the state stays CANCELLED, since
                        // the finally below only replaces READING.
                        if (isCancelled()) {
                            return;
                        }
                        text.append(buffer, 0, count);
                    }
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    // savedTimeMillis is required: a file without it, or with an unknown enum name
                    // that makes valueOf throw IllegalArgumentException, counts as no playlist.
                    savedTimeMillis = json.getLong("savedTimeMillis");
                    playlist = fromJson(json);
                    // The playlist field is replaced even if a cancel makes this enter fail, but
                    // getPlaylist only hands it out in DONE.
                    enter(LoaderState.DONE);
                } catch (JSONException | IllegalArgumentException e) {
                    enter(LoaderState.ERROR);
                }
            } finally {
                // Any exit while still READING, such as a missing file or another I/O exception,
                // ends in ERROR, so hasError is true then too; DONE, ERROR and CANCELLED are left
                // as they are.
                STATE.compareAndSet(this, LoaderState.READING, LoaderState.ERROR);
            }
        }

        /** The playlist read, or null when none was. */
        public Playlist getPlaylist(Context context) {
            // DONE is also reached after writeFile, so a writing loader then returns the playlist
            // it wrote.
            return state == LoaderState.DONE ? playlist : null;
        }

        /**
         * Writes the playlist with the current time as its saved time. The file is replaced only
         * when the whole playlist was written; a cancel throws IOException and keeps the old file.
         */
        public void writeFile(Context context, String filename) throws IOException {
            // A cancel before the write starts throws at once, before anything is opened.
            if (!enter(LoaderState.WRITING)) {
                throw new IOException("Cancelled before writing " + filename);
            }
            byte[] bytes;
            // The same timestamp goes into the file and, after success, into savedTimeMillis, so
            // both agree.
            long now = System.currentTimeMillis();
            try {
                bytes = toJson(playlist, now).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // A JSON failure moves to ERROR unless already cancelled, and surfaces as
                // IOException like every other failure.
                enter(LoaderState.ERROR);
                throw new IOException(e);
            }
            AtomicFile file = new AtomicFile(new File(context.getFilesDir(), filename));
            // Writes go through AtomicFile: finishWrite commits them, while failWrite discards
            // them and keeps the previous file.
            FileOutputStream out = file.startWrite();
            boolean written = false;
            try {
                // 10000 bytes are written as 4096, 4096 and 1808, with a cancel check before each
                // piece.
                for (int offset = 0; offset < bytes.length; offset += CHUNK) {
                    if (isCancelled()) {
                        throw new IOException("Cancelled while writing " + filename);
                    }
                    out.write(bytes, offset, Math.min(CHUNK, bytes.length - offset));
                }
                file.finishWrite(out);
                written = true;
            } finally {
                // Covers the cancel exception and any write failure: the partial write is
                // discarded and the state becomes ERROR unless it is already CANCELLED.
                if (!written) {
                    file.failWrite(out);
                    enter(LoaderState.ERROR);
                }
            }
            // Only reached after finishWrite succeeded.
            savedTimeMillis = now;
            enter(LoaderState.DONE);
        }

        /**
         * putOpt skips null fields and putMap skips null maps, so fromJson reads them back as
         * null; only savedTimeMillis, the modes, currentIndex and the items are always written.
         */
        private static JSONObject toJson(Playlist playlist, long savedTimeMillis) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("savedTimeMillis", savedTimeMillis);
            json.putOpt("id", playlist.id);
            json.putOpt("title", playlist.title);
            json.putOpt("folder", playlist.folder);
            json.putOpt("activityClassName", playlist.activityClassName);
            json.putOpt("expandMode", playlist.expandMode != null ? playlist.expandMode.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.putOpt("description", playlist.description);
            json.putOpt("source", playlist.source);
            json.putOpt("version", playlist.version);
            json.putOpt("updated", playlist.updated);
            json.putOpt("creator", playlist.creator);
            json.putOpt("genre", playlist.genre);
            json.putOpt("imageUrl", playlist.imageUrl);
            putMap(json, "settings", playlist.settings);
            putMap(json, "options", playlist.options);
            putMap(json, "properties", playlist.properties);
            putMap(json, "attributes", playlist.attributes);
            putMap(json, "extras", playlist.extras);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                // Every track needs a type; it is the one track field always written.
                track.put("type", item.type.name());
                track.putOpt("uri", item.uri);
                track.putOpt("title", item.title);
                track.putOpt("description", item.description);
                track.putOpt("artist", item.artist);
                track.putOpt("album", item.album);
                track.putOpt("year", item.year);
                track.putOpt("genre", item.genre);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        /**
         * Reads back what toJson wrote: optional fields fall back to null, while shuffleMode,
         * repeatMode, items and each track's type are required and throw JSONException when
         * missing, and an unknown enum name throws IllegalArgumentException from valueOf.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.folder = json.optString("folder", null);
            playlist.activityClassName = json.optString("activityClassName", null);
            if (json.has("expandMode")) {
                playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            }
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = json.optString("description", null);
            playlist.source = json.optString("source", null);
            playlist.version = json.optString("version", null);
            playlist.updated = json.optString("updated", null);
            playlist.creator = json.optString("creator", null);
            playlist.genre = json.optString("genre", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.settings = getMap(json, "settings");
            playlist.options = getMap(json, "options");
            playlist.properties = getMap(json, "properties");
            playlist.attributes = getMap(json, "attributes");
            playlist.extras = getMap(json, "extras");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject track = items.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")),
                        track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                item.genre = track.optString("genre", null);
                playlist.add(item);
            }
            // Set only after all tracks are added, so the saved index is checked against the
            // restored list; an index out of range, e.g. 5 with 3 tracks, becomes -1.
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private static void putMap(JSONObject json, String name, Map<String, String> map)
                throws JSONException {
            if (map != null) {
                json.put(name, new JSONObject(map));
            }
        }

        private static Map<String, String> getMap(JSONObject json, String name) throws JSONException {
            JSONObject object = json.optJSONObject(name);
            if (object == null) {
                return null;
            }
            // A LinkedHashMap keeps the keys in the order the JSON object yields them.
            Map<String, String> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.getString(key));
            }
            return map;
        }
    }

    /**
     * Builds a playlist from a screen's four resource arrays (track files, titles, descriptions
     * and types, index-aligned). The playlist manager expands on its worker thread; cancel() may
     * come from another thread, after which nothing more is added and no playlist is built.
     */
    public static class PlaylistExpander {

        /**
         * STARTING until the first addTracks, EXPANDING while adding, FINISHED after
         * buildPlaylist; CANCELLED is final because enter refuses every move out of it.
         */
        private enum State { STARTING, EXPANDING, FINISHED, CANCELLED }

        /**
         * Volatile so the adding loop sees a cancel made on another thread without taking the
         * lock.
         */
        private volatile State state = State.STARTING;

        /** The playlist's id and its asset folder each stand in for the other when unset. */
        public String id;
        public String folder;
        public String title;
        public String activityClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String source;
        public String version;
        public String updated;
        public String creator;
        public String genre;
        public String imageUrl;
        public Map<String, String> settings;
        public Map<String, String> options;
        public Map<String, String> properties;
        public Map<String, String> attributes;
        public Map<String, String> extras;

        /**
         * Collected across all addTracks calls; buildPlaylist copies its references into the new
         * playlist's own list.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        /** An expander for the screen given. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isStarting() {
            return state == State.STARTING;
        }

        public boolean isExpanding() {
            return state == State.EXPANDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Synchronized with enter, so a cancel cannot be overwritten by a concurrent state change.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        private synchronized boolean enter(State next) {
            if (state == State.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /** Adds the tracks of the four string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per file; a type is read by AudioItem.Type.fromName. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // A cancelled expander adds nothing; it is still returned so calls can be chained.
            if (!enter(State.EXPANDING)) {
                return this;
            }
            // The files array sets the track count; shorter titles, descriptions and types are
            // padded with "" by at, e.g. 3 files and 2 titles give the third track the title "".
            // Extra entries in longer arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                // Checked per track, so a cancel during a long array stops adding; tracks already
                // added stay in the list, but no playlist is built afterwards.
                if (isCancelled()) {
                    break;
                }
                tracks.add(new AudioItem(AudioItem.Type.fromName(at(types, i)), files[i],
                        at(titles, i), at(descriptions, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /**
         * The playlist of the tracks added, with the expander's id, folder, modes and details;
         * in SHUFFLE mode its tracks come shuffled. Null once cancelled.
         */
        public Playlist buildPlaylist() {
            // After a cancel no playlist is built; otherwise the state becomes FINISHED.
            if (!enter(State.FINISHED)) {
                return null;
            }
            Playlist playlist = new Playlist();
            // With only folder set, e.g. "jazz", both id and folder become "jazz"; with neither
            // set both stay null.
            playlist.id = id != null ? id : folder;
            playlist.folder = folder != null ? folder : id;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.source = source;
            playlist.version = version;
            playlist.updated = updated;
            playlist.creator = creator;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            // The maps are handed over by reference, so the expander and the playlist share them.
            playlist.settings = settings;
            playlist.options = options;
            playlist.properties = properties;
            playlist.attributes = attributes;
            playlist.extras = extras;
            // Later addTracks calls change only the expander's list, not this playlist.
            playlist.items.addAll(tracks);
            // Shuffled after adding; no track is current yet, so shuffle leaves currentIndex at
            // -1.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
