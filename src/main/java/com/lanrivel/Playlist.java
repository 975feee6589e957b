/*
 * Models an ordered list of AudioItems with a current position and play modes, and holds the two
 * helpers that create and keep it. PlaylistExpander collects items, either straight from
 * string-array resources or through expand(), which replaces .pls and .m3u entries with the first
 * address fetched from them; build() then turns those items into a Playlist positioned at the
 * first item. PlaylistLoader writes a Playlist as one JSON object to a private file and reads it
 * back in two steps, load() and then getPlaylist(). Both helpers keep volatile flags or a state so
 * that a manager on another thread can check on them and cancel them.
 */
package com.lanrivel;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, the asset folder, the play modes and an id.
 * Built by PlaylistExpander, saved and loaded by PlaylistLoader, handed around by reference.
 */
public class Playlist
{
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL }

    /**
     * Connect and read timeout for fetching .pls and .m3u documents in firstAddress.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * One generator is shared by every playlist for its shuffle picks.
     */
    private static final Random random = new Random();

    /** The owning screen's class name. */
    public String id;
    public String name;
    /** Asset folder; asset items are opened as folder + "/" + uri. */
    public String folder;
    public ExpandMode expandMode;
    public PlaybackOrder playbackOrder;
    public RepeatMode repeatMode;
    /** Copied from the service; not saved. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Filled only by PlaylistExpander.build and PlaylistLoader.getPlaylist; no public method adds
     * or removes items, so the size stays fixed once a playlist is built.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current item; getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /** True when at least one entry of the two arrays is a .pls or .m3u document to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId)
    {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            if (needsExpansion(parseTrackType(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    public static void ensureInitialized()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // Stored as given with no range check; an index outside 0..size-1 makes getCurrentItem
        // return null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index)
    {
        return index == currentIndex;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public int indexOf(AudioItem item)
    {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                // The first item that matches by AudioItem.matches wins; the result is -1 for a
                // null argument or when nothing matches.
                if (items.get(i).matches(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public void previous()
    {
        if (items.isEmpty()) {
            return;
        }
        // Wraps around: from 0, or from -1 when there is no current item, it moves to the last
        // item. With 3 items, 0 goes to 2 and 2 goes to 1. Neither playbackOrder nor repeatMode is
        // consulted here.
        currentIndex = (currentIndex <= 0) ? items.size() - 1 : currentIndex - 1;
    }

    public void advance(AdvanceMode mode)
    {
        int size = items.size();
        if (size == 0) {
            return;
        }
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) {
            // A random index other than the current one.
            int next = random.nextInt(size - 1);
            // Draws from size-1 slots and moves any draw at or above the current index up by one,
            // so the current item is skipped and every other item is equally likely. With size 4
            // and current 1: a draw of 0 gives 0, 1 gives 2, and 2 gives 3. With no valid current
            // index the draw is used as is, so the last index cannot be picked from that state.
            currentIndex = (isValidIndex(currentIndex) && next >= currentIndex) ? next + 1 : next;
        } else {
            // Sequential order wraps to 0 after the last item and starts at 0 from -1; a one-item
            // shuffle also ends up here and stays on index 0. repeatMode is not looked at.
            currentIndex = (currentIndex + 1) % size;
        }
    }

    public boolean isSameAs(Playlist other)
    {
        // Two playlists count as the same by id alone, whatever their items; two null ids also
        // match.
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isSameInstance(Object other)
    {
        return this == other;
    }

    /** Parses a track_types token: trimmed, any case; empty or unknown reads as live. */
    private static AudioItem.TrackType parseTrackType(String token)
    {
        // For example " Remote " gives REMOTE, while "stream" or null gives LIVE.
        String t = (token == null) ? "" : token.trim().toLowerCase(Locale.ROOT);
        if ("asset".equals(t)) {
            return AudioItem.TrackType.ASSET;
        }
        if ("remote".equals(t)) {
            return AudioItem.TrackType.REMOTE;
        }
        return AudioItem.TrackType.LIVE;
    }

    private static String trackTypeToken(AudioItem.TrackType type)
    {
        // The inverse of parseTrackType for saving: ASSET is written as "asset", so types
        // round-trip through the file; a null type is written as null and loads back as LIVE.
        return (type == null) ? null : type.name().toLowerCase(Locale.ROOT);
    }

    /** The path part of a file entry (before '?' or '#'), lower case. */
    private static String pathPart(String file)
    {
        String path = file;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        return path.toLowerCase(Locale.ROOT);
    }

    private static boolean needsExpansion(AudioItem.TrackType type, String file)
    {
        // Assets are never fetched, even when they are named .pls or .m3u, and a null file has
        // nothing to expand.
        if (type == AudioItem.TrackType.ASSET || file == null) {
            return false;
        }
        String path = pathPart(file);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    private static AudioItem newItem(String file, String title, String description, String type)
    {
        // The tag fields start as empty strings rather than null; uri, title and description are
        // taken from the arrays exactly as given.
        AudioItem item = new AudioItem();
        item.uri = file;
        item.title = title;
        item.description = description;
        item.type = parseTrackType(type);
        item.artist = "";
        item.album = "";
        item.year = "";
        return item;
    }

    /**
     * Builds a Playlist: screen side from the resource arrays as given, manager side by expand()
     * on the worker thread.
     */
    public static class PlaylistExpander
    {
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        /**
         * Null when the Context constructor was used, so that playlist has no name.
         */
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because expand() runs on a worker thread while another thread
         * reads isPending and isRunning and calls cancel().
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context)
        {
            // ownerClassName also stays null unless the caller sets the public field, and build()
            // copies it into the playlist's id.
            this.name = null;
        }

        public PlaylistExpander(String id, String name)
        {
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
        {
            String[] files = context.getResources().getStringArray(filesResId);
            String[] titles = context.getResources().getStringArray(titlesResId);
            String[] descriptions = context.getResources().getStringArray(descriptionsResId);
            String[] types = context.getResources().getStringArray(typesResId);
            // The other three arrays are indexed by the files array, so each must be at least as
            // long. Nothing is expanded on this path, and the items are appended, so a second call
            // doubles the list.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /** Runs on the manager's worker thread; fetches .pls / .m3u entries over HTTP. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // started is set first, so isPending turns false as soon as expansion begins and never
            // turns back.
            started = true;
            running = true;
            try {
                // cancel() is checked before each entry, so it stops between entries rather than
                // during a fetch; the items added so far are kept and build() still uses them.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = newItem(files[i], titles[i], descriptions[i], types[i]);
                    if (needsExpansion(item.type, item.uri)) {
                        // When the fetch fails or finds no address, the item keeps the uri of the
                        // playlist document itself.
                        String address = firstAddress(item.uri);
                        if (address != null) {
                            item.uri = address;
                        }
                    }
                    items.add(item);
                }
            } finally {
                // Cleared even when an exception escapes, such as an index error from a shorter
                // array, so isRunning cannot stay true afterwards.
                running = false;
            }
            return this;
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            playlist.folder = path;
            playlist.expandMode = expandMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            // The collected AudioItem objects are added by reference, so the expander and the
            // playlist share the same item instances.
            playlist.items.addAll(items);
            // Positions at the first item, or at -1 when nothing was collected.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public boolean isPending()
        {
            // True until expand() is called; an expander filled only by withResources stays
            // pending.
            return !started;
        }

        public boolean isRunning()
        {
            return running;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        /**
         * The first address in the playlist document at url (.pls: the FileN value with the
         * lowest N; .m3u: the first non-blank line not starting with '#'), or null on any failure.
         */
        private static String firstAddress(String url)
        {
            // The format is chosen by the extension of the url's path alone: anything not ending
            // in .pls is read as .m3u.
            boolean pls = pathPart(url).endsWith(".pls");
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                String found = null;
                int lowest = Integer.MAX_VALUE;
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!pls) {
                            if (line.length() > 0 && !line.startsWith("#")) {
                                return line;
                            }
                            continue;
                        }
                        int eq = line.indexOf('=');
                        if (eq > 4 && line.regionMatches(true, 0, "file", 0, 4)) {
                            try {
                                int n = Integer.parseInt(line.substring(4, eq).trim());
                                String value = line.substring(eq + 1).trim();
                                if (n < lowest && value.length() > 0) {
                                    lowest = n;
                                    found = value;
                                }
                            } catch (NumberFormatException e) {
                                // not a FileN= line
                            }
                        }
                    }
                }
                // Null when the document had no usable FileN line.
                return found;
            } catch (IOException | RuntimeException e) {
                // Network, stream and parsing errors alike end as null, so expand() keeps the
                // original uri.
                return null;
            }
        }
    }

    /**
     * Saves a Playlist to / loads one from a JSON file in the app's private files directory. The
     * manager may set state to CANCELLED from the main thread at any time.
     */
    public static class PlaylistLoader
    {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Written by the working thread through enter and leave, and by the manager when it
         * cancels; volatile so that each side sees the other's writes.
         */
        public volatile State state = State.PENDING;
        /** Save time of the file in ms. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set by load() and read by getPlaylist(); it stays null until a file has been parsed
         * successfully.
         */
        private JSONObject json;

        public PlaylistLoader()
        {
            // A loader made without a playlist can only load; save() reads the playlist passed to
            // the other constructor.
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException
        {
            // A loader that is already cancelled returns at once and keeps the state CANCELLED.
            if (!enter()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // A cancel during reading returns without parsing, so json keeps its previous
                    // value and the state stays CANCELLED.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Open and read errors, including FileNotFoundException for a missing file, set
                // FAILED and are rethrown.
                leave(State.FAILED);
                throw e;
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
            // An empty or whitespace-only file fails without an exception: the state becomes
            // FAILED, so callers must check hasFailed().
            if (text.isEmpty()) {
                leave(State.FAILED);
                return;
            }
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                leave(State.FAILED);
                throw new IOException("Malformed playlist file " + fileName, e);
            }
            // A file without a timestamp gives 0.
            timestamp = json.optLong("timestamp", 0L);
            leave(State.FINISHED);
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        public Playlist getPlaylist(Context context) throws IOException
        {
            // Requires a successful load() first; every call builds a fresh Playlist from the
            // stored JSON.
            if (json == null) {
                throw new IOException("No playlist loaded");
            }
            // The result of enter() is not checked, so a cancelled loader still builds the
            // playlist, and leave() then keeps the state CANCELLED.
            enter();
            try {
                Playlist result = new Playlist();
                result.id = stringOrNull(json, "id");
                result.name = stringOrNull(json, "name");
                result.folder = stringOrNull(json, "folder");
                // Unknown or missing names fall back to AUTOMATIC, SEQUENTIAL and OFF instead of
                // failing the load.
                result.expandMode = enumOrDefault(ExpandMode.class, stringOrNull(json, "expandMode"), ExpandMode.AUTOMATIC);
                result.playbackOrder = enumOrDefault(PlaybackOrder.class, stringOrNull(json, "playbackOrder"), PlaybackOrder.SEQUENTIAL);
                result.repeatMode = enumOrDefault(RepeatMode.class, stringOrNull(json, "repeatMode"), RepeatMode.OFF);
                JSONArray array = json.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    // getJSONObject throws for an entry that is not an object, and that ends the
                    // whole call as FAILED below.
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = stringOrNull(entry, "uri");
                    item.title = stringOrNull(entry, "title");
                    item.description = stringOrNull(entry, "description");
                    item.type = parseTrackType(stringOrNull(entry, "type"));
                    // Tags that are missing or null in the file load as null, unlike the empty
                    // strings newItem sets.
                    item.artist = stringOrNull(entry, "artist");
                    item.album = stringOrNull(entry, "album");
                    item.year = stringOrNull(entry, "year");
                    result.items.add(item);
                }
                int index = json.optInt("currentIndex", 0);
                // The saved index is kept only when it is in range; otherwise the playlist starts
                // at the first item, or at -1 when empty. A saved 5 with 3 items becomes 0, and a
                // saved -1 with 3 items also becomes 0.
                result.currentIndex = result.isValidIndex(index) ? index : (result.items.isEmpty() ? -1 : 0);
                leave(State.FINISHED);
                return result;
            } catch (JSONException e) {
                leave(State.FAILED);
                throw new IOException("Malformed playlist items", e);
            }
        }

        public void save(Context context, String fileName) throws IOException
        {
            // As in getPlaylist, a cancel does not stop saving; it only keeps the final state at
            // CANCELLED.
            enter();
            byte[] data;
            try {
                JSONObject out = new JSONObject();
                // This save time is what load() later reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                // org.json's put removes the key when the value is null, and stringOrNull reads a
                // missing key as null, so a null enum loads back as its default and a null string
                // loads back as null.
                out.put("expandMode", (playlist.expandMode == null) ? null : playlist.expandMode.name());
                out.put("playbackOrder", (playlist.playbackOrder == null) ? null : playlist.playbackOrder.name());
                out.put("repeatMode", (playlist.repeatMode == null) ? null : playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("type", trackTypeToken(item.type));
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                out.put("items", array);
                // The whole file is built in memory before the output is opened, so a JSON error
                // leaves any earlier file untouched.
                data = out.toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                leave(State.FAILED);
                throw new IOException("Playlist not writable as JSON", e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name rather than appending to it.
            try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                stream.write(data);
            } catch (IOException e) {
                leave(State.FAILED);
                throw e;
            }
            leave(State.FINISHED);
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** Marks the loader running unless it was cancelled; false when cancelled. */
        private boolean enter()
        {
            // CANCELLED is sticky: enter() never leaves it and leave() never overwrites it, so one
            // cancel ends the loader for good.
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        private void leave(State end)
        {
            if (state != State.CANCELLED) {
                state = end;
            }
        }

        private static String stringOrNull(JSONObject object, String key)
        {
            // isNull is true both for a missing key and for JSON null, so both read as null; any
            // other value, a number included, comes back in its string form.
            return object.isNull(key) ? null : object.optString(key);
        }

        private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String name, E fallback)
        {
            if (name != null) {
                try {
                    // valueOf needs the exact constant name, case included, which is what save()
                    // writes with name().
                    return Enum.valueOf(type, name);
                } catch (IllegalArgumentException e) {
                    // unknown name
                }
            }
            return fallback;
        }
    }
}
