/*
 * Drives AudioService under Robolectric with ShadowMediaPlayer, whose media info per URL gives
 * each track a 1000 ms duration and no preparation delay. Service intents go straight to
 * onStartCommand. A local receiver turns each broadcast into a string of its action suffix plus
 * its STATE, NOW_PLAYING_TEXT, ERROR_MESSAGE and SEEK_POSITION extras, and send() and idle()
 * return the strings delivered in one run of the main looper, so tests compare exact sequences.
 * Tests cover transport actions, repeat modes, loading another list through its playlist manager,
 * cached files, and tracks that fail to open.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ONE = "http://127.0.0.1/one.wav";
    private static final String TWO = "http://127.0.0.1/two.wav";
    /**
     * Used as the playlist id; the notification's tap intent must name a component with this class
     * name.
     */
    private static final String SCREEN = "com.mivorio.dev601399.app628826.Audio358385";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // For example a STATE_CHANGED action with STATE "Paused" is recorded as
            // "STATE_CHANGED:Paused".
            String name = intent.getAction().substring("com.mivorio.dev601399.app628826.broadcast.".length());
            String[] extras = {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
            for (String extra : extras) {
                if (intent.hasExtra("com.mivorio.dev601399.app628826.extra." + extra)) {
                    name += ":" + intent.getStringExtra("com.mivorio.dev601399.app628826.extra." + extra);
                }
            }
            // SEEK_POSITION is an int extra, so it is read with getIntExtra, giving for example
            // "POSITION_CHANGED:300".
            if (intent.hasExtra("com.mivorio.dev601399.app628826.extra.SEEK_POSITION")) {
                name += ":" + intent.getIntExtra("com.mivorio.dev601399.app628826.extra.SEEK_POSITION", -1);
            }
            broadcasts.add(name);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // ShadowMediaPlayer accepts only data sources with registered media info; the 1000 ms
        // duration is what the repeat test idles through to end a track.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev601399.app628826.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        controller.destroy();
        // The manager's current playlist is static, so it is cleared to keep one test's list out
        // of the next.
        Audio358385_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist twoTracks(String id) {
        // addTracks takes parallel arrays of URLs, titles, descriptions and types, one entry per
        // track.
        return new Playlist.PlaylistBuilder(id, "Sample").addTracks(new String[] {ONE, TWO},
                new String[] {"One", "Two"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    private Intent play(int index) {
        // The TRACK_INDEX extra picks the track within the service's current playlist.
        return new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", index);
    }

    /** Runs the intent and returns the broadcasts it caused. */
    private List<String> send(Intent intent) {
        service.onStartCommand(intent, 0, 1);
        return idle(Duration.ZERO);
    }

    private List<String> idle(Duration duration) {
        // Cleared first so the result holds only broadcasts delivered during this idle; a copy is
        // returned so a later clear cannot change it.
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return new ArrayList<>(broadcasts);
    }

    @Test
    public void playsPausesSeeksSkipsAndStopsATwoTrackList() {
        Playlist playlist = twoTracks(SCREEN);
        service.setPlaylist(playlist);

        // Starting a track announces the track, its title, then Preparing and Playing, in that
        // order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:One", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), send(play(0)));
        assertTrue(service.isPlaying() && service.hasActiveTrack());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The ongoing notification opens the screen that owns the list.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification is ongoing while a track plays.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), send(new Intent(service.getPauseAction())));
        // Pausing also ends foreground state.
        assertTrue(service.isPaused() && shadowOf(service).isForegroundStopped());
        service.seekTo(300);
        // Seeking while paused broadcasts the new position at once.
        assertEquals(Arrays.asList("POSITION_CHANGED:300"), idle(Duration.ZERO));
        assertEquals(300, service.getPosition());
        // PLAY of the paused track resumes it at the seek position. The position is read before
        // the broadcast runs: a receiver that lays out a view moves the Robolectric clock on.
        service.onStartCommand(play(0), 0, 1);
        // The position is still 300 when playback resumes.
        assertEquals(300, service.getPosition());
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), idle(Duration.ZERO));
        // PLAY of the playing track lets it play on.
        assertEquals(Arrays.asList(), send(play(0)));
        // The extra PLAY did not restart the track or move its position.
        assertEquals(300, service.getPosition());

        // NEXT loads the second track with the same four broadcasts as a fresh play.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Two", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), send(new Intent(service.getNextAction())));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(TWO, service.getCurrentItem().url);
        assertTrue(send(new Intent(service.getPrevAction())).contains("NOW_PLAYING_TEXT_CHANGED:One"));

        // STOP broadcasts only Stopped and leaves no current item, with -1 reported as duration.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), send(new Intent(service.getStopAction())));
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = twoTracks(SCREEN);
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(play(1));

        // With ONE_TRACK, track Two ends after 1000 ms and starts again, so its title is announced
        // again and the index stays 1.
        assertTrue(idle(Duration.ofMillis(1000)).contains("NOW_PLAYING_TEXT_CHANGED:Two"));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        assertTrue(idle(Duration.ofMillis(1000)).contains("NOW_PLAYING_TEXT_CHANGED:One"));
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, One moves on to Two; when Two ends nothing follows, so the only broadcast is
        // Stopped.
        assertTrue(idle(Duration.ofMillis(1000)).contains("NOW_PLAYING_TEXT_CHANGED:Two"));
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), idle(Duration.ofMillis(1000)));
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayForAnotherListLoadsItThroughItsManagerFirst() throws IOException {
        // Saves a list with id "other" to the app files, where the load intent below reads it.
        new Playlist.PlaylistStore(twoTracks("other")).save(context, "Audio358385_playlist.json");
        service.setPlaylist(twoTracks(SCREEN));
        Intent load = Audio358385_PlaylistManager.createLoadIntent(context, "Audio358385_playlist.json");
        Intent playOther = play(1)
                .putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_ID", "other")
                .putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));

        // A play naming another list broadcasts nothing and leaves the service stopped; instead
        // the load PendingIntent is sent, seen as a started service.
        assertEquals(Arrays.asList(), send(playOther));
        assertTrue(service.isStopped());
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // A list with another id does not end the wait.
        AudioService.onPlaylistLoaded(twoTracks("third"));
        // Nothing plays while the wait continues.
        assertEquals(Arrays.asList(), idle(Duration.ZERO));

        // The manager handles the load intent by hand, reading the saved file; the service then
        // switches to "other" and plays index 1, titled "Two".
        Robolectric.buildIntentService(Audio358385_PlaylistManager.class).create().get().onHandleIntent(started);
        idle(Duration.ZERO);
        assertEquals("other", service.getPlaylist().id);
        assertEquals("Two", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals(0, service.startIndex);
    }

    @Test
    public void aPlayWaitingForAListThatIsNotSavedRunsFromTheExpandedList() {
        // The player needs media info for every URL it opens, and this one is not among the
        // twoTracks URLs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8642/track.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playing = twoTracks(SCREEN);
        service.setPlaylist(playing);
        // The screen seeds its manager with an empty list before it asks for the expansion.
        Audio358388_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio358388", "Sample").build());
        // The same load intent is expected to be started again after the list is expanded.
        Intent load = Audio358388_PlaylistManager.createLoadIntent(context, "Audio358388_playlist.json");
        send(play(1).putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_ID", "Audio358388")
                .putExtra("com.mivorio.dev601399.app628826.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 2, load, PendingIntent.FLAG_IMMUTABLE)));
        Audio358388_PlaylistManager manager = Robolectric.buildIntentService(Audio358388_PlaylistManager.class).create().get();
        // The manager handles the load; the saved file does not exist yet.
        manager.onHandleIntent(shadowOf(context).getNextStartedService());
        idle(Duration.ZERO);

        // The screen answers NOT_FOUND with an expansion of its list, which the manager saves.
        manager.onHandleIntent(new Intent(Audio358388_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio358388_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio358388_track_files)
                .putExtra(Audio358388_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio358388_track_titles)
                .putExtra(Audio358388_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio358388_track_descriptions)
                .putExtra(Audio358388_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio358388_track_types)
                .putExtra(Audio358388_PlaylistManager.EXTRA_FILENAME, "Audio358388_playlist.json")
                .putExtra(Audio358388_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        // After the expansion is saved the service still holds its old list, and the load intent
        // has been started again.
        idle(Duration.ZERO);
        assertEquals(playing, service.getPlaylist());
        Intent reload = shadowOf(context).getNextStartedService();
        assertEquals(load.getAction(), reload.getAction());

        manager.onHandleIntent(reload);
        idle(Duration.ZERO);
        // The reloaded list has three tracks, and the waiting play at index 1 runs "Remote track".
        assertEquals(3, service.getPlaylist().size());
        assertEquals("Remote track", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileWhileTheFileIsThere() throws IOException {
        // The cache map builds its paths from java.io.tmpdir, so it points at the app cache
        // directory for this test and is restored in the finally block.
        String tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", context.getCacheDir().getAbsolutePath());
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName(TWO, cache.generateFileName(TWO));
        cache.setDownloaded(TWO, true);
        // Registered under this name so the service finds the downloaded entry for TWO.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        File file = new File(cache.getFilePath(TWO));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        // The file is playable but the URL throws, so playback can succeed only from the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("host is down"));
        service.setPlaylist(twoTracks(SCREEN));
        try {
            send(play(1));
            assertTrue(service.isPlaying());

            // Without its file the track is played from its url again.
            file.delete();
            // Stopping first makes the next play open the track again rather than resume it.
            send(new Intent(service.getStopAction()));
            // With the file gone the service opens the URL, which throws, giving the error
            // broadcast.
            assertTrue(send(play(1)).contains("ERROR:Unable to play Two"));
        } finally {
            // Both the registered cache and the system property are global, so they are reset even
            // if an assertion fails.
            AudioCacheService.registerCache("audio_cache.dat", null);
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("unreadable"));
        service.setPlaylist(twoTracks(SCREEN));

        // An open failure broadcasts Stopped and then the error, with no Preparing or Playing.
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "ERROR:Unable to play Two"), send(play(1)));
        assertTrue(service.isStopped());
    }
}
