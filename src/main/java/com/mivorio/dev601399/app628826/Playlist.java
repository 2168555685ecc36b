/*
 * Holds an audio screen's tracks and metadata and moves a cursor through them. advance() and
 * previous() walk a play order that is either the list order or a cached shuffle permutation, and
 * playOrder() rebuilds that permutation when it is missing or sized for a different list.
 * PlaylistBuilder assembles a Playlist from resource arrays, fetching and parsing RSS feeds
 * inline, and PlaylistStore writes its core fields to a private JSON file and reads them back.
 * Both helpers carry a volatile state that another thread may set to CANCELLED; their methods
 * check it between steps and begin with start(), so cancelling before a call makes that call do
 * nothing.
 */
package com.mivorio.dev601399.app628826;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of an audio screen with a cursor (the current index) and the shuffle and repeat
 * modes. Items keep their list order; shuffling only changes the order advance() and previous()
 * follow.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SHUFFLE, SEQUENTIAL }

    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Track type of a remote RSS playlist, expanded into its tracks by the builder. */
    static final String TYPE_PLAYLIST = "playlist";
    /** Folder under src/main/assets holding the asset tracks. */
    static final String ASSET_FOLDER = "audio";

    /**
     * These fields are public and mutable: callers set the modes directly, and advance() and
     * previous() read them on every call, so a change takes effect at the next move.
     */
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String folder = ASSET_FOLDER;
    public String id;
    public String title;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    public String category;
    public String link;
    public String type;
    public String path;
    public String lastUpdateDate;
    public long sourceTimestamp;
    public long validUntilMillisecs;
    public long cacheValidForMillisecs;

    /**
     * The constructor stores the list it is given without copying it; the builder and the store
     * each pass in a list they just created.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; advance() from -1 lands on the first entry of the play order.
     */
    private int currentIndex = -1;
    /** Play order as item indexes while shuffled; made on first use when none fits the list. */
    private int[] shuffleOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * Whether the screen's list holds a remote playlist entry, so it is built through its
     * PlaylistManager's EXPAND on a worker thread.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Only the types array is searched, for an entry exactly equal to TYPE_PLAYLIST with case
        // counting.
        return Arrays.asList(context.getResources().getStringArray(typesArrayRes)).contains(TYPE_PLAYLIST);
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at the index; null when out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        // Returns null both for an out-of-range index and for an item whose url is null.
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Keeps -1 (no current track) and valid indexes; any other index is ignored.
     */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Always false when there is no current track, since -1 fails isValidIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by isSameTrack wins, searching linearly from index 0.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null argument never matches, since equals(null) is false.
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same tracks in the same order.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Differing sizes fail before any track is compared, and a null other is never the same.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same list object.
     */
    public boolean isIdenticalTo(Object other) {
        // Compares references only, unlike isSamePlaylist, which compares contents.
        return this == other;
    }

    /**
     * New random play order starting with the current track.
     */
    public void shuffle() {
        // Builds the indexes 0..size-1, shuffles them, then swaps the current track's index into
        // position 0. Example with four items and current 2: the shuffle [3,1,2,0] becomes
        // [2,1,3,0], so the next advance() goes to 1. With no current track nothing is swapped,
        // and the order stays fully random.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Swapping, rather than reinserting, keeps the rest of the permutation as shuffled
            // while putting the current track first.
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++) {
            shuffleOrder[i] = order.get(i);
        }
    }

    /**
     * Takes the play order of local when it holds the same tracks; false otherwise (or when
     * local was never shuffled), and then the caller shuffles.
     */
    public boolean copyShuffleOrder(Playlist local) {
        if (!isSamePlaylist(local) || local.shuffleOrder == null) {
            return false;
        }
        // Cloned, so the two playlists never share one array.
        shuffleOrder = local.shuffleOrder.clone();
        return true;
    }

    /**
     * Moves to the next track of the play order. At the end, OFF stays on the last track, the
     * repeat modes wrap to the first. Repeating one track when it ends is the player's job; a
     * manual advance moves on.
     */
    public void advance(AdvanceReason reason) {
        // An empty list has no play order to walk, so the cursor stays as it is.
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        // positionOf gives -1 when there is no current track, so position + 1 is 0 and the first
        // entry of the order becomes current. Example: order [2,0,1] with current 1 sits at
        // position 2, the end, so OFF keeps 1 and a repeat mode moves to 2.
        int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[0];
        }
    }

    /**
     * Moves to the previous track of the play order. At the start, OFF stays, the repeat modes
     * wrap to the last track.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        // With no current track the position is -1: OFF leaves the cursor at -1, and a repeat mode
        // jumps to the last entry of the order.
        int position = positionOf(order, currentIndex);
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = order[order.length - 1];
        }
    }

    private int[] playOrder() {
        // An order whose length differs from the list size counts as missing and is regenerated by
        // shuffle(), which restarts the order from the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.length != items.size())) {
            shuffle();
        }
        // SEQUENTIAL mode falls through to an identity order built fresh on each call; a kept
        // shuffleOrder is ignored but not discarded, so switching back to SHUFFLE resumes it.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.length == items.size()) {
            return shuffleOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Linear search for index in order, returning -1 when it is absent; both callers treat -1 as a
     * point before the first entry.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from a screen's track arrays. An entry of type "playlist" is an RSS feed
     * url: it is fetched on the calling thread and replaced by the feed's items, and the channel
     * title becomes the playlist's. A cancelled or failed build returns null.
     */
    public static class PlaylistBuilder {
        private static final String FEED_ACCEPT = "application/rss+xml, application/xml, text/xml";

        /**
         * build() copies these public fields onto the Playlist as they stand; title is private and
         * comes from the two-argument constructor or a feed's channel title, whichever is set
         * last.
         */
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String description;
        public String author;
        public String artwork;
        public String copyright;
        public String category;
        public String link;
        public String type;
        public long sourceTimestamp;
        public String lastUpdateDate;
        public long validUntilMillisecs;
        public long cacheValidForMillisecs;

        private String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
         * addFeed at their next check. It stays PENDING until addTracks or build starts, and once
         * FAILED it blocks both from then on.
         */
        private volatile PlaylistStore.PlaylistStoreState state = PlaylistStore.PlaylistStoreState.PENDING;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // All four arrays are read by the same index, so titles, descriptions and types must
            // each be at least as long as files.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled or failed builder adds nothing and returns itself, so a chain of calls
            // ends in build() returning null.
            if (!start()) {
                return this;
            }
            try {
                // Cancellation is checked before each entry; entries already added stay in the
                // list.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if (TYPE_PLAYLIST.equals(types[i])) {
                        addFeed(files[i]);
                    } else {
                        // The type is upper-cased with Locale.US so that matching the
                        // AudioItem.Source names does not depend on the device language. A type
                        // naming no Source constant throws IllegalArgumentException, which the
                        // catch below does not handle.
                        items.add(new AudioItem(titles[i], descriptions[i], files[i],
                                AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US))));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A network or feed-parsing error marks the builder FAILED, and build() then
                // returns null even when other tracks were added.
                state = PlaylistStore.PlaylistStoreState.FAILED;
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException {
            // Runs on the calling thread and blocks until the feed is fully read or the builder is
            // cancelled.
            HttpURLConnection connection = HttpFetcher.openConnection(url, FEED_ACCEPT, null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser determine it from the XML declaration or the
                // stream.
                parser.setInput(in, null);
                boolean inItem = false;
                boolean inImage = false;
                String itemTitle = null;
                String itemDescription = null;
                String itemUrl = null;
                // Walks every parser event and stops early on cancel. getName() gives null for
                // text events, which is why each comparison puts the literal first.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    // Closing an item adds it only when an enclosure url was seen; items without
                    // one are dropped, and a title or description alone never makes a track.
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        if (itemUrl != null) {
                            items.add(new AudioItem(itemTitle, itemDescription, itemUrl, AudioItem.Source.FILE));
                        }
                    } else if (event == XmlPullParser.END_TAG && "image".equals(name)) {
                        inImage = false;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        inItem = true;
                        // Resetting here keeps the fields of the previous item out of an item that
                        // lacks them.
                        itemTitle = itemDescription = itemUrl = null;
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if (inItem) {
                        if ("title".equals(name)) {
                            // nextText() consumes the element through its end tag, so the loop's
                            // next() continues after it.
                            itemTitle = parser.nextText();
                        } else if ("description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if ("enclosure".equals(name)) {
                            // Only the enclosure's url attribute is used, and a later enclosure in
                            // the same item overwrites an earlier one.
                            itemUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (!inImage && "title".equals(name)) {
                        title = parser.nextText();
                    }
                }
            } finally {
                // try-with-resources has already closed the input stream by the time this runs;
                // then the connection is released.
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when cancelled or when a remote playlist could not be read.
         */
        public Playlist build() {
            // A builder that is PENDING or already FINISHED builds; only a cancelled or failed one
            // returns null here.
            if (!start()) {
                return null;
            }
            // Copying the items means later addTracks calls on this builder cannot change a
            // playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.path = path;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.link = link;
            playlist.type = type;
            playlist.sourceTimestamp = sourceTimestamp;
            playlist.lastUpdateDate = lastUpdateDate;
            playlist.validUntilMillisecs = validUntilMillisecs;
            playlist.cacheValidForMillisecs = cacheValidForMillisecs;
            // The order is made now; no current track is set yet, so shuffle() leaves it fully
            // random.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // Checked again so that a cancel arriving while the playlist is assembled still yields
            // null.
            if (isCancelled()) {
                return null;
            }
            // FINISHED does not block start(), so build() can be called again to get another copy.
            state = PlaylistStore.PlaylistStoreState.FINISHED;
            return playlist;
        }

        /**
         * Marks the builder running unless it was cancelled or failed.
         */
        private boolean start() {
            if (isCancelled() || state == PlaylistStore.PlaylistStoreState.FAILED) {
                return false;
            }
            state = PlaylistStore.PlaylistStoreState.RUNNING;
            return true;
        }

        public boolean isPending() {
            return state == PlaylistStore.PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.PlaylistStoreState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistStore.PlaylistStoreState.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the save time, and loads it back.
     * Setting state to CANCELLED stops a load or save between its steps.
     */
    public static class PlaylistStore {

        public enum PlaylistStoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread cancels by assigning CANCELLED, and load and save
         * read it between their steps.
         */
        public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        /** Save time in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        /**
         * Holds the raw loaded document. getPlaylist parses its items only when called, so a load
         * can finish while the items later fail to parse.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException; a file
         * that is not a saved playlist leaves the store failed.
         */
        public void load(Context context, String fileName) throws IOException {
            // Unlike the builder, a FAILED store may run again; only CANCELLED blocks it.
            if (!start()) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The file comes from the app's private files directory and is read whole into memory
            // in 8192-byte chunks.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                int count;
                // A cancel stops the reading after the current chunk.
                while ((count = in.read(buffer)) != -1 && state != PlaylistStoreState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled read leaves json as it was and never parses the partial bytes.
            if (state == PlaylistStoreState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // The timestamp is required: a file without one fails the load just as malformed
                // JSON does.
                timestamp = json.getLong("timestamp");
                state = PlaylistStoreState.FINISHED;
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
                state = PlaylistStoreState.FAILED;
            }
        }

        /**
         * The playlist of the loaded file; null when none was loaded.
         */
        public Playlist getPlaylist(Context context) {
            // Returns null before any load and after a failed one, since both leave json null.
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // title and description may be absent and come back null; url and source are
                    // required, and a missing one throws JSONException, marking the store FAILED.
                    items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                            item.getString("url"), AudioItem.Source.valueOf(item.getString("source"))));
                }
                Playlist loaded = new Playlist(items);
                // Only these fields are restored, matching what save() writes; the modes, folder,
                // cursor and other metadata keep their defaults.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.sourceTimestamp = json.optLong("sourceTimestamp");
                loaded.validUntilMillisecs = json.optLong("validUntilMillisecs");
                loaded.cacheValidForMillisecs = json.optLong("cacheValidForMillisecs");
                return loaded;
            } catch (JSONException e) {
                e.printStackTrace();
                state = PlaylistStoreState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String fileName) throws IOException {
            // Requires a store made with a playlist, because the playlist's fields and items are
            // read directly.
            if (!start()) {
                return;
            }
            String text;
            try {
                JSONObject object = new JSONObject();
                // org.json removes a key whose value is null, so a null id or title is simply
                // absent from the file and loads back as null through optString.
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("sourceTimestamp", playlist.sourceTimestamp);
                object.put("validUntilMillisecs", playlist.validUntilMillisecs);
                object.put("cacheValidForMillisecs", playlist.cacheValidForMillisecs);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("source", item.source.name()));
                }
                object.put("items", array);
                // The save time is taken just before serialising, so the same value goes into the
                // file and stays in timestamp for the caller.
                timestamp = System.currentTimeMillis();
                object.put("timestamp", timestamp);
                text = object.toString();
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type from save.
                throw new IOException(e);
            }
            // A cancel during serialising returns before the file is opened, so the previous file
            // stays untouched.
            if (state == PlaylistStoreState.CANCELLED) {
                return;
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = PlaylistStoreState.FINISHED;
        }

        /**
         * Marks the store running unless it was cancelled before the job began.
         */
        private boolean start() {
            // PENDING, RUNNING, FINISHED and FAILED all let a new job start.
            if (state == PlaylistStoreState.CANCELLED) {
                return false;
            }
            state = PlaylistStoreState.RUNNING;
            return true;
        }

        public boolean isPending() {
            return state == PlaylistStoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistStoreState.FAILED;
        }
    }
}
