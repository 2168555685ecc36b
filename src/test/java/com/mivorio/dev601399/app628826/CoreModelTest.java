package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CoreModelTest {

    /**
     * Three items, the middle one without an enclosure; the expansion test expects only the two
     * enclosures to become tracks, in feed order.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed</title><image><url>http://127.0.0.1/art.png</url><title>Image title</title></image>"
            + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><description>Second</description><enclosure url=\"http://127.0.0.1/2.wav\" type=\"audio/wav\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Synchronized because server threads add headers while the test thread reads them.
     */
    private final List<String> acceptHeaders = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Each registered path answers every request with status 200, the given content type and body;
     * paths with no context get the server's default 404.
     */
    private void serve(String path, final String contentType, final byte[] body) {
        server.createContext(path, exchange -> {
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Each track's URL doubles as its title and description; the URLs 0.wav, 1.wav ... make
     * indices easy to trace.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + i + ".wav";
            types[i] = "file";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        builder.repeatMode = repeatMode;
        return builder.addTracks(files, files, files, types).build();
    }

    @Test
    public void expandsARemotePlaylistIntoItsTracksAndFeedTitle() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Seed");
        // The asset track is kept as it is, while the playlist-typed track is replaced by the
        // feed's enclosures.
        Playlist playlist = builder.addTracks(new String[]{"track.wav", url("/feed.xml")}, new String[]{"Asset", "Remote"},
                new String[]{"Here", "There"}, new String[]{"asset", "playlist"}).build();

        assertNotNull(playlist);
        // build() returns only when the expansion is done, so the builder is neither pending nor
        // running.
        assertFalse(builder.isPending() || builder.isRunning());
        assertEquals(Arrays.asList("track.wav", "http://127.0.0.1/1.wav", "http://127.0.0.1/2.wav"),
                Arrays.asList(playlist.getUrl(0), playlist.getUrl(1), playlist.getUrl(2)));
        assertEquals(3, playlist.size());
        AudioItem first = playlist.getItem(1);
        assertEquals("One", first.title);
        assertEquals("First", first.description);
        assertTrue(first.isDownloadable());
        assertEquals("list", playlist.id);
        // The id stays as given, but the title becomes the channel title "Feed" rather than the
        // image title.
        assertEquals("Feed", playlist.title);
        assertTrue(acceptHeaders.get(0).contains("application/rss+xml"));
    }

    @Test
    public void anUnreadableOrCancelledExpansionBuildsNothing() {
        Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("list", "Seed");
        assertTrue(missing.isPending());
        // A 404 feed makes build() return null without marking the builder cancelled.
        assertNull(missing.addTracks(new String[]{url("/missing.xml")}, new String[]{"Remote"},
                new String[]{""}, new String[]{"playlist"}).build());
        assertFalse(missing.isCancelled());

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("list", "Seed");
        // Cancelling before build() also gives null, and no request reaches the server.
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[]{url("/feed.xml")}, new String[]{"Remote"},
                new String[]{""}, new String[]{"playlist"}).build());
        assertTrue(cancelled.isCancelled());
        assertTrue(acceptHeaders.isEmpty());
    }

    @Test
    public void storeReportsAMissingFileAndFailsOnAnotherFile() throws IOException {
        try {
            // A missing file surfaces as FileNotFoundException, while a malformed file below only
            // sets the failed state.
            new Playlist.PlaylistStore().load(context, "Absent_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (OutputStream out = context.openFileOutput("Bad_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "Bad_playlist.json");
        assertTrue(store.isFailed());
        assertNull(store.getPlaylist(context));

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore(playlist(1, Playlist.RepeatMode.OFF));
        // A store in the CANCELLED state writes no file when saved.
        cancelled.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        cancelled.save(context, "Cancelled_playlist.json");
        assertFalse(new File(context.getFilesDir(), "Cancelled_playlist.json").exists());
    }

    @Test
    public void advanceAndPreviousStopAtTheEndsWithRepeatOffAndWrapOtherwise() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // On a fresh three-track list with repeat OFF, advance and previous both leave index 0,
        // and advancing from the last index 2 stays at 2.
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        // An index with no track is not kept.
        off.setCurrentIndex(9);
        // The out-of-range index 9 is ignored, so the index stays 2.
        assertEquals(2, off.getCurrentIndex());
        off.previous();
        assertEquals(1, off.getCurrentIndex());
        assertTrue(off.isCurrentIndex(1) && !off.isCurrentIndex(2));

        // Both repeat modes wrap for manual moves: advancing from 2 gives 0 and previous from 0
        // gives 2.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK}) {
            Playlist repeating = playlist(3, mode);
            repeating.setCurrentIndex(2);
            repeating.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, repeating.getCurrentIndex());
            repeating.previous();
            assertEquals(mode.name(), 2, repeating.getCurrentIndex());
        }
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceFromTheCurrentOneAndSharesItsOrder() {
        Playlist local = playlist(6, Playlist.RepeatMode.OFF);
        local.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        local.setCurrentIndex(4);
        // Shuffling from index 4 must make 4 the first track visited, with all six indices seen
        // once.
        local.shuffle();
        List<Integer> visited = new ArrayList<>();
        Set<Integer> distinct = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            visited.add(local.getCurrentIndex());
            distinct.add(local.getCurrentIndex());
            local.advance(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(4, (int) visited.get(0));
        assertEquals(6, distinct.size());
        // The sixth advance runs past the end with repeat OFF, so the index stays on the last
        // track visited.
        assertEquals(visited.get(5), Integer.valueOf(local.getCurrentIndex()));

        Playlist service = playlist(6, Playlist.RepeatMode.OFF);
        service.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order can be copied only between lists of the same size; the five-track list refuses
        // it.
        assertTrue(service.copyShuffleOrder(local));
        assertFalse(playlist(5, Playlist.RepeatMode.OFF).copyShuffleOrder(local));
        int[] order = new int[6];
        for (int i = 0; i < 6; i++) {
            // The copying list had no index set, yet six advances reproduce the source's visit
            // order exactly.
            service.advance(Playlist.AdvanceReason.MANUAL);
            order[i] = service.getCurrentIndex();
        }
        assertArrayEquals(new int[]{visited.get(0), visited.get(1), visited.get(2), visited.get(3), visited.get(4), visited.get(5)}, order);

        // In SEQUENTIAL mode the copied order is ignored, so index 4 advances to 5.
        service.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setCurrentIndex(4);
        service.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, service.getCurrentIndex());

        // A list that is only told its mode (as a loaded list is) makes its own order.
        Playlist loaded = playlist(12, Playlist.RepeatMode.OFF);
        // The chance that a random order of 12 equals the identity is 1 in 12!, about 2 in a
        // billion, so the last assertion is not expected to fail by chance.
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            loaded.advance(Playlist.AdvanceReason.MANUAL);
            played.add(loaded.getCurrentIndex());
        }
        assertEquals(12, new HashSet<>(played).size());
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11), played);
    }

    @Test
    public void fetcherRefusesAListedContentTypeWhateverItsParameters() throws IOException {
        // The served type has uppercase letters and a charset parameter, yet it matches the
        // lowercase entry in the refused list; the feed's application/rss+xml is not refused.
        serve("/list.m3u", "Audio/X-MpegURL; charset=utf-8", new byte[]{1});
        List<String> refused = Collections.singletonList("audio/x-mpegurl");
        assertTrue(HttpFetcher.isContentTypeUnacceptable(HttpFetcher.openConnection(url("/list.m3u"), null, null, 1000, 1000), refused));
        assertFalse(HttpFetcher.isContentTypeUnacceptable(HttpFetcher.openConnection(url("/feed.xml"), null, null, 1000, 1000), refused));
    }
}
