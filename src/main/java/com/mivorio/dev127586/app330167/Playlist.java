package com.mivorio.dev127586.app330167;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one station set with the current index and the repeat and shuffle modes that give
 * the next and previous track. A screen builds it with a PlaylistExpander from its four resource
 * arrays (files, titles, descriptions, types); its playlist manager expands remote .m3u / .pls
 * entries and keeps it as a JSON file through a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC: build() fetches each playlist entry (.m3u / .pls) and puts its tracks in its place. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track has ended. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The owner screen's class name. */
    public String id;
    /** The playlist's name, such as "Radio113699/radio_playlist_17". */
    public String name;
    public String title;
    /** The folder of its asset tracks in the app's assets; null or empty: the assets' root. */
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;
    public String album;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state that the screens show for it, taken from AudioService. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The shuffled play order, made when it is first needed in SHUFFLE mode. */
    private int[] order;
    private static final Random random = new Random();

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /**
     * Called by the screens before they compare their playlist with the service's. Playlists
     * compare by their fields alone, so there is nothing to set up.
     */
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

    /** A row that can be played: a track with a URI. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; one that is not valid gives -1, no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track of the play order and returns its index. A track that ends in
     * ONE_TRACK mode is played again; past the last track ALL_TRACKS starts over and OFF gives -1,
     * leaving the current index as it is.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        int[] order = playOrder();
        int position = currentIndex == -1 ? -1 : positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
        } else {
            return -1;
        }
        return currentIndex;
    }

    /** Moves to the previous track of the play order; before the first, ALL_TRACKS goes to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int[] order = playOrder();
        int position = currentIndex == -1 ? order.length : positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        } else {
            return -1;
        }
        return currentIndex;
    }

    private int[] playOrder() {
        int n = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            order = null;
            int[] sequential = new int[n];
            for (int i = 0; i < n; i++) {
                sequential[i] = i;
            }
            return sequential;
        }
        if (order == null || order.length != n) {
            List<Integer> shuffled = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                if (i != currentIndex) {
                    shuffled.add(i);
                }
            }
            Collections.shuffle(shuffled, random);
            if (currentIndex != -1) {
                // The current track comes first, so the shuffle plays every other track after it.
                shuffled.add(0, currentIndex);
            }
            order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = shuffled.get(i);
            }
        }
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /** This very playlist object. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same playlist, maybe another copy of it: the same id and name. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id)
                && (name == null ? other.name == null : name.equals(other.name));
    }

    /** Whether the arrays name a playlist entry (.m3u or .pls at a web URL) that has to be fetched. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (PlaylistExpander.isPlaylistType(types[i]) && files[i].matches("(?i)https?://.*")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four arrays (files, titles, descriptions, types), entry by
     * entry; an entry whose type is "m3u" or "pls" is a playlist at a URL that build() fetches and
     * puts its tracks in its place. The other types are AudioItem.Type names in lower case.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /** The owner screen's class name, the built playlist's id. */
        public String ownerClassName;
        public String name;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String album;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;
        private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title|Length)(\\d+)=(.*)");

        public PlaylistExpander(Context owner) {
            this.ownerClassName = owner.getClass().getName();
        }

        public PlaylistExpander(String ownerClassName, String name) {
            this.ownerClassName = ownerClassName;
            this.name = name;
        }

        /** The four arrays from the resources. */
        public PlaylistExpander addTracks(Context context, int filesArrayId, int titlesArrayId,
                int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                    resources.getStringArray(descriptionsArrayId), resources.getStringArray(typesArrayId));
        }

        /** The entries that build() turns into tracks. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The playlist, with its playlist entries fetched; null when cancelled or when a playlist
         * entry could not be fetched or read.
         */
        public Playlist build() {
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    String type = types[i].trim().toLowerCase(Locale.US);
                    String entryTitle = i < titles.length ? titles[i] : null;
                    String entryDescription = i < descriptions.length ? descriptions[i] : null;
                    if (!isPlaylistType(type)) {
                        items.add(new AudioItem(files[i], entryTitle, entryDescription,
                                AudioItem.Type.valueOf(type.toUpperCase(Locale.US))));
                    } else if (expandMode == ExpandMode.AUTOMATIC) {
                        items.addAll(fetch(files[i], type, entryTitle, entryDescription));
                    }
                }
            } catch (IOException e) {
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
                return null;
            }
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(ownerClassName, name, items);
            playlist.title = title;
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.album = album;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            state = State.DONE;
            return playlist;
        }

        /** Stops build(), breaking off a fetch in progress. */
        public void cancel() {
            state = State.CANCELLED;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isDone() {
            return state == State.DONE;
        }

        static boolean isPlaylistType(String type) {
            String t = type.trim().toLowerCase(Locale.US);
            return t.equals("m3u") || t.equals("pls");
        }

        /**
         * The tracks of the .m3u or .pls at url, each with its own title or else the entry's. A
         * length of -1 (or none) marks a live stream, as in the formats; the others are files.
         */
        private List<AudioItem> fetch(String url, String type, String entryTitle, String entryDescription)
                throws IOException {
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            String text;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                }
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                text = out.toString(StandardCharsets.UTF_8.name());
            } catch (RuntimeException e) {
                // A disconnect by cancel() can break the connection's own state as it reads.
                if (state == State.CANCELLED) {
                    throw new IOException("Cancelled", e);
                }
                throw e;
            } finally {
                connection = null;
                c.disconnect();
            }
            List<String[]> tracks = new ArrayList<>(); // uri, title, length
            if (type.equals("pls")) {
                TreeMap<Integer, String[]> entries = new TreeMap<>();
                for (String line : text.split("\r?\n")) {
                    Matcher m = PLS_LINE.matcher(line.trim());
                    if (m.matches()) {
                        String[] track = entries.get(Integer.valueOf(m.group(2)));
                        if (track == null) {
                            entries.put(Integer.valueOf(m.group(2)), track = new String[3]);
                        }
                        track["FTL".indexOf(Character.toUpperCase(m.group(1).charAt(0)))] = m.group(3).trim();
                    }
                }
                for (String[] track : entries.values()) {
                    if (track[0] != null) {
                        tracks.add(track);
                    }
                }
            } else {
                String trackTitle = null;
                String length = null;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        length = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new String[]{line, trackTitle, length});
                        trackTitle = null;
                        length = null;
                    }
                }
            }
            List<AudioItem> items = new ArrayList<>();
            for (String[] track : tracks) {
                boolean live = track[2] == null || track[2].startsWith("-");
                items.add(new AudioItem(new URL(base, track[0]).toString(),
                        track[1] != null && track[1].length() > 0 ? track[1] : entryTitle, entryDescription,
                        live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.FILE));
            }
            return items;
        }
    }

    /**
     * Keeps a playlist as a JSON file in the app's files folder, with the time it was saved:
     * load(context, fileName) reads the file and its timestamp, createPlaylist(context) gives the
     * playlist; save(context, fileName) writes the one it was made with.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Written by the managers' main thread (CANCELLED) and by the worker. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, one that can't be read IOException. */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            try (FileInputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    out.write(buffer, 0, n);
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                json = new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                fail();
                throw new IOException("Not a playlist file: " + fileName, e);
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADED;
            }
        }

        /** The loaded playlist; null if nothing was loaded or the load was cancelled. */
        public Playlist createPlaylist(Context context) throws IOException {
            if (json == null || state == LoaderState.CANCELLED) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(opt(o, "uri"), opt(o, "title"), opt(o, "description"),
                            AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = opt(o, "artist");
                    item.album = opt(o, "album");
                    item.year = opt(o, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(opt(json, "id"), opt(json, "name"), items);
                p.title = opt(json, "title");
                p.folder = opt(json, "folder");
                p.description = opt(json, "description");
                p.author = opt(json, "author");
                p.imageUrl = opt(json, "imageUrl");
                p.link = opt(json, "link");
                p.category = opt(json, "category");
                p.album = opt(json, "album");
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Not a playlist file", e);
            }
        }

        /** Writes the playlist with the time now; the file is replaced only once it is written whole. */
        public void save(Context context, String fileName) throws IOException {
            if (playlist == null || state == LoaderState.CANCELLED) {
                throw new IOException("No playlist to save");
            }
            state = LoaderState.SAVING;
            try {
                JSONObject o = new JSONObject();
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("folder", playlist.folder);
                o.put("description", playlist.description);
                o.put("author", playlist.author);
                o.put("imageUrl", playlist.imageUrl);
                o.put("link", playlist.link);
                o.put("category", playlist.category);
                o.put("album", playlist.album);
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject i = new JSONObject();
                    i.put("uri", item.uri);
                    i.put("title", item.title);
                    i.put("description", item.description);
                    i.put("artist", item.artist);
                    i.put("album", item.album);
                    i.put("year", item.year);
                    i.put("type", item.type.name());
                    array.put(i);
                }
                o.put("items", array);
                File file = context.getFileStreamPath(fileName);
                File temp = context.getFileStreamPath(fileName + ".tmp");
                try (FileOutputStream out = new FileOutputStream(temp)) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Could not write " + file);
                }
            } catch (JSONException | IOException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = LoaderState.SAVED;
        }

        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        private static String opt(JSONObject o, String key) {
            return o.isNull(key) ? null : o.optString(key);
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
