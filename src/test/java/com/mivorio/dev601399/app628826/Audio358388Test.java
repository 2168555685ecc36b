/*
 * Tests the Audio358388 screen under Robolectric with a real AudioService and AudioCacheService,
 * whose binders are given to the shadow application, and a local HttpServer that serves a status
 * page and, in one test, a file. Each test opens the screen with setup and idles the main looper,
 * then acts through row taps, context menus, options menu items and buttons. Robolectric only
 * records the service intents the screen starts, so the tests fetch them with next and pass them
 * to the services themselves. Background work is awaited with the info task's get, or with await,
 * which alternates sleeping and idling. tearDown destroys the screen, both services and the
 * server, and resets DataSource.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The screen Audio358388: it opens with its tracks, plays a tapped row, shares its shuffle order
 * with the service's list and shows the track info of a live stream, a tagged asset and a missing
 * asset.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio358388Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private AudioService service;
    private ServiceController<AudioService> serviceController;
    /**
     * Kept so tearDown can destroy the cache service and the download test can read it.
     */
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<Audio358388> screen;

    @Before
    public void setUp() throws Exception {
        // The in-test media host serves the live stream's SHOUTcast status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the same fixed page, with its length sent up front.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,7,100,2,64,Now Playing</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The screen binds both services; every track prepares in 100 ms.
        service = (serviceController = Robolectric.buildService(AudioService.class).create()).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = (cacheController = Robolectric.buildService(AudioCacheService.class).create()).get();
        // The binder is also matched to an Intent naming AudioCacheService, so a bind with such an
        // intent reaches this service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
    }

    @After
    public void tearDown() {
        // The screen's receivers and AudioService.instance must not reach a later test class.
        screen.pause().stop().destroy();
        // The screen goes first so it unbinds before the services it uses are destroyed.
        cacheController.destroy();
        serviceController.destroy();
        server.stop(0);
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private Audio358388 open() {
        // Setting screen here lets tearDown destroy whatever screen a test opened last.
        Audio358388 activity = (screen = Robolectric.buildActivity(Audio358388.class).setup()).get();
        idle();
        return activity;
    }

    private static String rowText(Audio358388 activity, int row, int id) {
        return ((TextView) activity.recyclerView.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static AudioItem item(Audio358388 activity, int row) {
        // Tests set fields such as url and description on the returned item before acting on its
        // row.
        return (AudioItem) ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(row);
    }

    /** Picks Track info in the row's context menu and lets its task and the posted steps run. */
    private static void trackInfo(Audio358388 activity, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(row).createContextMenu(menu);
        MenuItem menuItem = menu.getItem(0);
        assertEquals(6, menuItem.getGroupId());
        activity.onContextItemSelected(menuItem);
        // When the selection started no task, only the looper is idled.
        if (activity.infoTask != null) {
            activity.infoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Closes the open screen, if any, and opens it again from its launcher entry with that intent. */
    private Audio358388 reopen(Intent intent) {
        // screen is null when reopen is the first open in a test.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // The intent is given to the activity at build time, so extras such as AutoPlayTrack are
        // read during setup.
        Audio358388 activity = (screen = Robolectric.buildActivity(Audio358388.class, intent).setup()).get();
        idle();
        return activity;
    }

    /** The next started service intent with that action (or, without one, that class); null if none. */
    private Intent next(String action) {
        // Drains the recorded intents until one matches; every intent passed over is discarded, so
        // a later call cannot find it, and the method returns null once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // An intent with no action is matched by its component's class name; for example, the
            // download test finds FileDownloader's start by FileDownloader.class.getName().
            if (action.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Lets background threads and the main looper run until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms plus an idle, so about ten seconds of real time, after which
        // the assertion fails if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The row's context menu as the screen and its adapter build it. */
    private static ContextMenuBuilder rowMenu(Audio358388 activity, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(row).createContextMenu(menu);
        return menu;
    }

    private static List<Integer> groups(ContextMenuBuilder menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's context-menu entry of that group. */
    private static void pick(Audio358388 activity, int row, int group) {
        ContextMenuBuilder menu = rowMenu(activity, row);
        // The entry is located by its group id, so its position in the menu does not matter.
        activity.onContextItemSelected(menu.getItem(groups(menu).indexOf(group)));
        idle();
    }

    private String shared(Audio358388 activity) {
        // Reads the text extra of the next activity the screen started, which is the share intent.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The tracks in the order advance() walks them from no current track. */
    private static int[] playOrder(Playlist playlist) {
        int[] order = new int[playlist.size()];
        // From index -1, each call to advance moves to the next track of the walk, so after size
        // calls every track has been recorded once; the playlist's current index is changed as a
        // side effect.
        playlist.setCurrentIndex(-1);
        for (int i = 0; i < order.length; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            order[i] = playlist.getCurrentIndex();
        }
        return order;
    }

    @Test
    public void opensWithItsTracks() {
        Audio358388 activity = open();
        assertEquals(3, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Asset track", rowText(activity, 0, android.R.id.text1));
        assertEquals("A sample track downloaded from the media host", rowText(activity, 1, android.R.id.text2));
        assertEquals("Live stream", rowText(activity, 2, android.R.id.text1));
    }

    @Test
    public void tappedRowPlaysThroughTheService() {
        Audio358388 activity = open();
        // Clears the bind and setup intents, so the next started service is the tap's.
        shadowOf(app).clearStartedServices();
        activity.recyclerView.getChildAt(1).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(service.getPlayAction(), play.getAction());
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isPlaying());
        // The service's broadcasts drive the controls.
        assertEquals("Remote track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void shuffleCopiesTheLocalOrderToTheServiceList() {
        Audio358388 activity = open();
        // Captured before setPlaylist, so local stays the list the service held first, while copy
        // is the one it holds afterwards.
        Playlist local = service.getPlaylist();
        // The service plays its own copy of the same tracks, as after a download-and-play.
        Playlist copy = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio358388_track_files,
                R.array.Audio358388_track_titles, R.array.Audio358388_track_descriptions,
                R.array.Audio358388_track_types).build();
        service.setPlaylist(copy);
        // Three rounds, so two random orders of three tracks cannot match by chance (1 in 216).
        for (int round = 0; round < 3; round++) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            // The first click turns shuffle on in the service's copy, and the second click turns
            // it off again, so each round shuffles anew.
            assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
            // Both orders come from playOrder, and Arrays.toString makes a failure show the two
            // orders side by side.
            assertEquals(Arrays.toString(playOrder(local)), Arrays.toString(playOrder(copy)));
            activity.findViewById(R.id.indicator_shuffle).performClick();
        }
    }

    @Test
    public void showsTheTrackInfoOfALiveStreamAndATaggedAsset() throws Exception {
        Audio358388 activity = open();
        // The stream's status page is the 7.html at the root of the stream's host.
        item(activity, 2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.wav";
        trackInfo(activity, 2);
        assertTrue(dialogText(R.id.title_text).endsWith("Now Playing"));
        // Robolectric's showDialog prepares a dialog only when it creates it, so the info dialog
        // is dropped as after a recreation; on a device onPrepareDialog runs on every show.
        activity.removeDialog(2);
        // Every asset reads as the same data source, whose tags are given here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        trackInfo(activity, 0);
        assertEquals("Asset Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void missingAssetGivesTheTrackInfoToast() throws Exception {
        Audio358388 activity = open();
        // No asset has this name, so reading its tags fails and the screen shows a toast instead
        // of the dialog.
        item(activity, 0).url = "missing.wav";
        trackInfo(activity, 0);
        // Checked against the app's own string resource, so the toast's wording can change without
        // breaking the test.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenusOfferDownloadsForTheRemoteFileAndPauseAndStopForThePlayingRow() {
        Audio358388 activity = open();
        activity.recyclerView.getChildAt(1).performClick();
        // Row 1, the remote track, is now the playing row.
        service.onStartCommand(next(service.getPlayAction()), 0, 1);
        idle();
        // Groups 6, 4, 11 and 19 are the track info, share, download-and-play and delete entries
        // that other tests pick; rows 0 and 2 get the same four entries, while only row 1 gets the
        // download and playing-row entries.
        assertEquals(Arrays.asList(6, 4, 14, 18), groups(rowMenu(activity, 0)));
        assertEquals(Arrays.asList(6, 4, 11, 12, 13, 19, 14, 16, 17, 18), groups(rowMenu(activity, 1)));
        assertEquals(Arrays.asList(6, 4, 14, 18), groups(rowMenu(activity, 2)));
    }

    @Test
    public void shareSendsTheRowAndTheOptionsMenuThePlayingTrack() {
        Audio358388 activity = open();
        pick(activity, 1, 4);
        // A row is shared as "Listening to " + title + " " + its url.
        assertEquals("Listening to Remote track " + item(activity, 1).url, shared(activity));
        // With nothing playing the options menu shares the app's name.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", shared(activity));
        // Once the asset plays, the options menu shares its title alone, without a url.
        activity.recyclerView.getChildAt(0).performClick();
        service.onStartCommand(next(service.getPlayAction()), 0, 1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Asset track", shared(activity));
    }

    @Test
    public void repeatButtonCyclesWithToastsTheMenuSetsItAndReopeningKeepsIt() {
        Audio358388 activity = open();
        activity.findViewById(R.id.indicator_repeat).performClick();
        // Each click moves the mode on and toasts it: the current song, then all songs, then off.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // The menu item jumps straight to ONE_TRACK, whatever the current mode is.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // The screen is destroyed and rebuilt, and the next click moves from ONE_TRACK to all
        // songs, which shows that the mode survived the reopen.
        activity = reopen(new Intent());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadAndPlayLandsTheFileAndPlaysItAndDeleteRemovesIt() throws Exception {
        // Sends 3000 zero bytes with a fixed length, so the saved file's size can be checked
        // exactly.
        server.createContext("/track.wav", exchange -> {
            exchange.sendResponseHeaders(200, 3000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[3000]);
            }
        });
        AudioCacheService cache = cacheController.get();
        // Android points java.io.tmpdir, where the downloads go, at the app's cache folder.
        String tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // The download service is only built here; it is created once the screen's start intent is
        // known, and the finally block destroys it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class);
        try {
            Audio358388 activity = open();
            // The same string goes into the row and into the local variable that the cache lookups
            // use.
            String url = item(activity, 1).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
            pick(activity, 1, 11);
            // Group 11 records a start of FileDownloader, which is matched by class name and run
            // through the controller with that intent.
            downloader.withIntent(next(FileDownloader.class.getName())).create().startCommand(0, 1);
            // The download finishes off the main thread, so await polls the cache until it is
            // there.
            await(() -> cache.isDownloaded(url));
            File file = new File(cache.getFilePath(url));
            assertEquals(3000, file.length());
            // The cache service fires the screen's play intent once the file is there.
            service.onStartCommand(next(service.getPlayAction()), 0, 1);
            idle();
            assertTrue(service.isPlaying());
            assertEquals("Remote track", service.getNowPlayingText());

            // Group 19 deletes the file, which is also not synchronous, hence the second await.
            pick(activity, 1, 19);
            await(() -> !cache.isDownloaded(url));
            assertFalse(file.exists());
        } finally {
            downloader.destroy();
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void autoPlayTrackPlaysItsRowAndAnIndexWithNoRowPlaysNothing() {
        // Index 9 has no row among the three, so no play intent is started and nothing plays.
        Audio358388 activity = reopen(new Intent().putExtra("AutoPlayTrack", 9));
        assertNull(next(service.getPlayAction()));
        shadowOf(activity).clickMenuItem(R.id.share);
        // With nothing playing, the share falls back to the app's name.
        assertEquals("Listening to Audio Player", shared(activity));

        reopen(new Intent().putExtra("AutoPlayTrack", 1));
        Intent play = next(service.getPlayAction());
        // The screen passes the row index to the service in this extra.
        assertEquals(1, play.getIntExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", -1));
        service.onStartCommand(play, 0, 1);
        idle();
        assertEquals("Remote track", service.getNowPlayingText());
    }

    @Test
    public void recreationRestoresTheTrackInfoFieldsAndTheirScroll() throws Exception {
        Audio358388 activity = open();
        item(activity, 2).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.wav";
        // Sixty copies of a line ending in a newline make the description long enough for the
        // dialog's scroll view to scroll.
        item(activity, 2).description = new String(new char[60]).replace("\0", "A long description line.\n");
        trackInfo(activity, 2);
        // Scrolling before the recreation lets the test check that the offset of 40 is saved.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);
        // recreate saves the instance state, destroys the screen and builds a new one, so the
        // variable must point at the new activity.
        activity = screen.recreate().get();
        idle();
        // Robolectric does not show the managed dialog again; the fields it is shown from are restored.
        assertTrue(activity.showingTrackInfo);
        assertTrue(activity.trackInfoTitle.endsWith("Now Playing"));
        assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 64 kbps"));
        assertEquals(40, activity.trackInfoScrollY);
    }
}
