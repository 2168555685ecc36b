package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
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

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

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
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<Audio358388> screen;

    @Before
    public void setUp() throws Exception {
        // The in-test media host serves the live stream's SHOUTcast status page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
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
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
    }

    @After
    public void tearDown() {
        // The screen's receivers and AudioService.instance must not reach a later test class.
        screen.pause().stop().destroy();
        cacheController.destroy();
        serviceController.destroy();
        server.stop(0);
        DataSource.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private Audio358388 open() {
        Audio358388 activity = (screen = Robolectric.buildActivity(Audio358388.class).setup()).get();
        idle();
        return activity;
    }

    private static String rowText(Audio358388 activity, int row, int id) {
        return ((TextView) activity.recyclerView.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static AudioItem item(Audio358388 activity, int row) {
        return (AudioItem) ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(row);
    }

    /** Picks Track info in the row's context menu and lets its task and the posted steps run. */
    private static void trackInfo(Audio358388 activity, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(row).createContextMenu(menu);
        MenuItem menuItem = menu.getItem(0);
        assertEquals(6, menuItem.getGroupId());
        activity.onContextItemSelected(menuItem);
        if (activity.infoTask != null) {
            activity.infoTask.get(10, TimeUnit.SECONDS);
        }
        idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The tracks in the order advance() walks them from no current track. */
    private static int[] playOrder(Playlist playlist) {
        int[] order = new int[playlist.size()];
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
        Playlist local = service.getPlaylist();
        // The service plays its own copy of the same tracks, as after a download-and-play.
        Playlist copy = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio358388_track_files,
                R.array.Audio358388_track_titles, R.array.Audio358388_track_descriptions,
                R.array.Audio358388_track_types).build();
        service.setPlaylist(copy);
        // Three rounds, so two random orders of three tracks cannot match by chance (1 in 216).
        for (int round = 0; round < 3; round++) {
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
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
        item(activity, 0).url = "missing.wav";
        trackInfo(activity, 0);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
