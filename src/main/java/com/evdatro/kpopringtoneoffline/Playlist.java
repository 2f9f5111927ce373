package com.evdatro.kpopringtoneoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in list order, with the play order that the shuffle mode gives and the
 * index of the current track. Bundled tracks live under FOLDER in the assets.
 */
public class Playlist {

    /** The assets folder that bundled tracks are relative to. */
    public static final String FOLDER = "audio";

    /** The track type word of an entry that names an assets folder, expanded into its files. */
    public static final String TYPE_FOLDER = "folder";

    public enum LoadMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for another track; TRACK_ENDED: the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    private static Random random;

    public String id;
    public String title;
    public String author;
    public String genre;
    public String description;
    public String imageUrl;
    public String folder = FOLDER;
    public String className;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** order[position] is the index of the item played at that position. */
    private int[] order = new int[0];
    private int currentIndex = -1;

    /** Readies the shared random source that shuffle uses. */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when the types array holds a folder entry with a name: such a playlist is expanded by
     * its manager at run time rather than built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_FOLDER.equalsIgnoreCase(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /** The same playlist: the same id, whichever instance holds it. */
    public boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /** True when both play in one order, so shuffling one shuffles the other. */
    public boolean sharesOrderWith(Playlist other) {
        return other != null && other.order == order;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        return index >= 0 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Puts the play order at random, or back in list order when the mode is SEQUENTIAL. */
    public void shuffle() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            prepare();
            Collections.shuffle(positions, random);
        }
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /** An index's position in play order: the shuffled order under SHUFFLE, list order under SEQUENTIAL. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return isValidIndex(index) ? index : -1;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** The index played at a position in play order. */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list wraps under ALL_TRACKS, otherwise nothing moves and false is
     * returned.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int next = positionOf(currentIndex) + 1;
        if (next >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the track before in play order; before the first it wraps only under ALL_TRACKS. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private void addItem(AudioItem item) {
        items.add(item);
    }

    private static void addEntries(Playlist playlist, String[] files, String[] titles, String[] descriptions,
                                   String[] types, PlaylistExpander expander) throws IOException {
        for (int i = 0; i < files.length; i++) {
            if (expander != null && expander.isCancelled()) {
                return;
            }
            String title = i < titles.length ? titles[i] : null;
            String description = i < descriptions.length ? descriptions[i] : null;
            String type = i < types.length ? types[i] : null;
            if (TYPE_FOLDER.equalsIgnoreCase(type)) {
                String[] names = KpopRingtoneApplication.getContext().getAssets().list(FOLDER + "/" + files[i]);
                if (names == null) {
                    continue;
                }
                Arrays.sort(names);
                for (String name : names) {
                    int dot = name.lastIndexOf('.');
                    String trackTitle = (dot > 0 ? name.substring(0, dot) : name).replace('_', ' ');
                    playlist.addItem(new AudioItem(files[i] + "/" + name, trackTitle, description, AudioItem.Type.ASSET));
                }
            } else {
                playlist.addItem(new AudioItem(files[i], title, description, AudioItem.Type.fromWord(type)));
            }
        }
    }

    /** Builds a screen's playlist straight from its resource arrays. */
    public static class Builder {
        public String id;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final Playlist playlist = new Playlist();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            try {
                addEntries(playlist, resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                        resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Playlist build() {
            playlist.id = id;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Fills a playlist from the four arrays on a manager's worker thread, listing each folder entry's
     * bundled files. It can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        private enum State { NEW, RUNNING, DONE }

        public String author;
        public String genre;
        public String description;
        public String imageUrl;
        public String className;
        private final Playlist playlist = new Playlist();
        private volatile State state = State.NEW;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        public boolean isStarted() {
            return state != State.NEW;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops an expansion that has not finished; a finished one is left as it is. */
        public void cancel() {
            if (state != State.DONE) {
                cancelled = true;
            }
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            try {
                addEntries(playlist, files, titles, descriptions, types, this);
            } catch (IOException e) {
                e.printStackTrace();
                playlist.items.clear();
            }
            state = State.DONE;
            return this;
        }

        /** The expanded playlist, or null when cancelled or nothing was found. */
        public Playlist build() {
            if (cancelled || playlist.items.isEmpty()) {
                return null;
            }
            playlist.author = author;
            playlist.genre = genre;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.className = className;
            playlist.shuffle();
            return playlist;
        }
    }

    /** Reads and writes a playlist as JSON in the app's internal files. */
    public static class PlaylistStorage {
        public enum StorageAbortMode { NONE, ABORT }

        public volatile StorageAbortMode abortMode = StorageAbortMode.NONE;
        public long timestampMillis;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isStarted() {
            return started;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True when the file was read but holds no playlist. */
        public boolean hasFailed() {
            return failed;
        }

        private boolean checkAbort() {
            if (abortMode == StorageAbortMode.ABORT) {
                cancelled = true;
            }
            return cancelled;
        }

        /** Reads the file and its time stamp; a missing file throws FileNotFoundException. */
        public void open(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                if (checkAbort()) {
                    return;
                }
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        if (checkAbort()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                timestampMillis = json.getLong("timestamp");
                failed = !json.has("tracks");
            } catch (JSONException e) {
                throw new IOException("unreadable playlist " + filename, e);
            } finally {
                running = false;
            }
        }

        /** The playlist that open read. */
        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.genre = json.optString("genre", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.folder = json.optString("folder", FOLDER);
                result.className = json.optString("className", null);
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.Type.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.addItem(item);
                }
                result.shuffle();
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("unreadable playlist", e);
            }
        }

        /** Writes the playlist with the time now as its stamp. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            running = true;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("genre", playlist.genre);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException("playlist not written", e);
            } finally {
                running = false;
            }
        }
    }
}
