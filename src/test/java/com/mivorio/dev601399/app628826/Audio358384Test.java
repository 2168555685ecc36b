/*
 * Drives the Audio358384 screen under Robolectric against a local HttpServer. The server answers
 * /7.html with statusPage and every other path with an RSS document built from feedItems. setUp
 * creates the player and cache services and registers their binders so the screen's binds reach
 * them. Started service intents are not delivered by themselves, so each test opens the screen
 * through open(), which runs the playlist manager's LOAD and EXPAND requests by hand, takes
 * intents with next() and hands them to the services' onStartCommand. tearDown stops the screen
 * before the services and clears the static playlist and the DataSource transform.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The screen Audio358384 with its playlist manager, the player and the cache service, against a
 * media host on 127.0.0.1 that stands in for http://127.0.0.1:8642/.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio358384Test
{
    /**
     * Prefix of the action, extra and preference names the screen uses, for example P +
     * "audio.action.PLAY".
     */
    private static final String P = "com.mivorio.dev601399.app628826.";
    /**
     * Filled with a title and the host, so the enclosure becomes host + "track.wav", the url the
     * download tests look up in the cache.
     */
    private static final String ITEM = "<item><title>%s</title><enclosure url=\"%strack.wav\"/></item>";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String host;
    /**
     * Volatile because the server thread reads it while tests replace it. This default parses to 3
     * current listeners, 2 unique, 64 kbps and the title "Now Playing", which the stream tests
     * assert.
     */
    private volatile String statusPage = "<html><body>3,1,7,100,2,64,Now Playing</body></html>";
    /**
     * Spliced into the RSS channel. Each ITEM adds one row after EXPAND: one item gives 4 rows,
     * two give 5.
     */
    private volatile String feedItems;
    private AudioService player;
    private AudioCacheService cache;
    private ServiceController<AudioService> playerController;
    private ServiceController<AudioCacheService> cacheController;
    private ActivityController<Audio358384> screen;
    private Audio358384 activity;

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the system choose a free port; host is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        feedItems = String.format(ITEM, "Feed track", host);
        // One context on "/" receives every path. Only "/7.html" gets the status page; any other
        // path gets the feed.
        server.createContext("/", exchange -> {
            String body = exchange.getRequestURI().getPath().equals("/7.html") ? statusPage
                    : "<rss version=\"2.0\"><channel><title>Feed</title>" + feedItems + "</channel></rss>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, which matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            // Closing the response body ends the exchange.
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        // The screen binds these two; every track prepares in 100 ms.
        player = (playerController = Robolectric.buildService(AudioService.class).create()).get();
        cache = (cacheController = Robolectric.buildService(AudioCacheService.class).create()).get();
        // The player binding matches by component name, and the cache binding by that exact
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Every data source gets a 180000 ms duration, so position checks have room to advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
    }

    @After
    public void tearDown()
    {
        // The screen's receivers and AudioService.instance must not reach a later test class.
        screen.pause().stop().destroy();
        // The services go only after the screen is destroyed, so they are not torn down while it
        // is still bound.
        cacheController.destroy();
        playerController.destroy();
        server.stop(0);
        // Drops the file descriptor transform that the asset tests install.
        DataSource.reset();
        // Without this the next test's LOAD could find a list, and open() relies on LOAD failing
        // so that EXPAND follows.
        Audio358384_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void idle()
    {
        // Runs main-looper tasks due within one second, which covers the 100 ms preparation of a
        // track.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** The next started intent with this action (or, without one, this class); those before it are skipped. */
    private Intent next(String action)
    {
        // Consumes the started-service queue: intents skipped on the way are gone, so a later call
        // cannot find them. It throws once the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            // An intent with an action matches by action, one without by its component's class
            // name. FileDownloader and SetRingtoneService are found the second way.
            if (action.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()))
            {
                return intent;
            }
        }
        throw new AssertionError("not started: " + action);
    }

    /** Runs the manager's next request of that action, reading the arrays with the test host's urls. */
    private void manager(String action)
    {
        // A fresh manager for each request, passed through Audio358386And358390Test.onTestHost
        // with this host so the arrays' urls point at the local server.
        Audio358384_PlaylistManager manager = Audio358386And358390Test.onTestHost(new Audio358384_PlaylistManager(), host);
        // For example, "LOAD" looks for P + "Audio358384.PlaylistManager.action.LOAD".
        manager.onHandleIntent(next(P + "Audio358384.PlaylistManager.action." + action));
        // Lets what the manager posted reach the screen before the next request.
        idle();
    }

    /** Opens the screen: no saved list yet, so LOAD fails and the manager EXPANDs the arrays. */
    private void open(Intent intent)
    {
        // setup() takes the activity through create, start and resume, so the screen has bound and
        // sent its LOAD request before idle runs.
        activity = (screen = Robolectric.buildActivity(Audio358384.class, intent).setup()).get();
        idle();
        // LOAD must be handled before EXPAND, since the EXPAND request is taken from the queue
        // after it.
        manager("LOAD");
        manager("EXPAND");
    }

    private String rowTitle(int row)
    {
        // Uses the laid-out child at that index, which equals the adapter position only while the
        // list is unscrolled.
        return ((TextView) activity.recyclerView.getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    private AudioItem item(int row)
    {
        // Reads from the adapter, so it works for rows that are not laid out, such as row 4 after
        // a refresh.
        return (AudioItem) ((AudioListAdapter) activity.recyclerView.getAdapter()).getItem(row);
    }

    private MenuItem contextItem(int row, int group)
    {
        // A context menu built by hand and filled by the row's own createContextMenu, as a long
        // press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // The first entry in that group is returned. Groups are used as the asserts show: 3
            // alarm, 4 share, 6 track info, 11 download and play, 12 download, 13 cancel, 14 play,
            // 16 pause, 17 stop, 18 restart, 19 delete.
            if (menu.getItem(i).getGroupId() == group)
            {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group + " in row " + row);
    }

    /** Picks Track info for the row, lets its task finish and returns the task (null if none ran). */
    private MetadataLoadTask trackInfo(int row) throws Exception
    {
        activity.onContextItemSelected(contextItem(row, 6));
        // Null means the screen started no task, as for an unreadable asset or a stream whose
        // status page already failed once.
        MetadataLoadTask task = activity.pendingTask;
        if (task != null)
        {
            // Waits up to ten seconds for the background result; the idle after it lets what the
            // task posted reach the screen and show the dialog.
            task.get(10, TimeUnit.SECONDS);
        }
        idle();
        return task;
    }

    private static String dialogText(int id)
    {
        // Reads only the most recent dialog, so an earlier one still open is not checked.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private static String preference(String key)
    {
        // The screen's private preference file; null when the key was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private Intent sent()
    {
        // Takes the next started activity and fails unless it is a send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void opensWithItsTracksListedAndSavesTheExpandedList()
    {
        open(new Intent());
        // Three rows come from the arrays (asset, remote, live stream) and one from the feed, in
        // that order.
        assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("Asset track", rowTitle(0));
        assertEquals("Live stream", rowTitle(2));
        assertEquals("Feed track", item(3).title);
        // Reaching SAVED shows the expanded list was written after EXPAND.
        assertEquals(PlaylistStatus.SAVED, Audio358384_PlaylistManager.readStatus(activity));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollowTheService()
    {
        open(new Intent());
        // A tap only starts a PLAY intent carrying the row's index. The test delivers it to the
        // player itself.
        activity.recyclerView.getChildAt(1).performClick();
        Intent play = next(P + "audio.action.PLAY");
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        player.onStartCommand(play, 0, 1);
        idle();
        // After the 100 ms preparation the player is playing, and the screen swaps play for pause
        // and shows the title.
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("Remote track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // The playing row shows that it is the current one.
        View row = activity.recyclerView.getChildAt(1);
        // The playing row is activated and draws a different background state than row 0.
        assertTrue(row.isActivated() && row.getBackground().getCurrent() != activity.recyclerView.getChildAt(0).getBackground().getCurrent());
    }

    @Test
    public void shuffleAndRepeatChangePersistAndToast()
    {
        open(new Intent());
        // One shuffle click turns shuffle on; one repeat click goes from off to ONE_TRACK, and
        // each change is written to preferences.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        // The options menu sets the mode without a toast.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        // The menu choice reaches the bound player as well as the preference.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAndAnUnreadableAssetTheErrorToast() throws Exception
    {
        open(new Intent());
        // Maps every file descriptor to the key "asset", so metadata added under that key is found
        // for the asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        trackInfo(0);
        assertEquals("Asset Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        // No album was added, so the album line is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());

        // Pointing the row at a file that does not exist means no task starts and only the toast
        // appears.
        item(0).url = "missing.wav";
        assertNull(trackInfo(0));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStatusPageFigures() throws Exception
    {
        open(new Intent());
        // Row 2 is the live stream; its figures come from the default statusPage.
        trackInfo(2);
        assertTrue(dialogText(R.id.title_text).endsWith("Now Playing"));
        String figures = dialogText(R.id.shoutcast_text);
        assertTrue(figures, figures.contains("Listeners: 3 (2 unique)"));
        assertTrue(figures, figures.contains("Bitrate: 64 kbps"));
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsBasicInfoAndIsNotFetchedAgain() throws Exception
    {
        // A body without "<body>" makes the parser return null.
        statusPage = "ICY 404 Resource Not Found";
        open(new Intent());
        // A task still runs the first time, and the dialog shows only the item's title.
        assertNotNull(trackInfo(2));
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Even with a parsable page, the second track info starts no task and shows the same basic
        // info, so the earlier failure is kept for this stream.
        statusPage = "<html><body>3,1,7,100,2,64,Now Playing</body></html>";
        ShadowDialog.getLatestDialog().dismiss();
        assertNull(trackInfo(2));
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("A live stream with a status page.", dialogText(R.id.description_text));
    }

    @Test
    public void shareSendsListeningTo()
    {
        open(new Intent());
        // Group 4 shares row 0 as "Listening to " plus its title.
        activity.onContextItemSelected(contextItem(0, 4));
        assertEquals("Listening to Asset track", sent().getStringExtra(Intent.EXTRA_TEXT));
        // With no track chosen the options menu shares the app's name.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio Player", sent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshReExpandsThroughTheManagerWithASpinner()
    {
        open(new Intent());
        // Two items replace the one feed row, so re-expanding gives 3 + 2 = 5 rows.
        feedItems = String.format(ITEM, "New one", host) + String.format(ITEM, "New two", host);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The refresh item carries a spinner action view until the EXPAND result reaches the
        // screen.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        // This handles the EXPAND request the refresh started. Once its result arrives, the
        // spinner is gone.
        manager("EXPAND");
        assertNull(MenuItemCompat.getActionView(menu.findItem(R.id.refresh)));
        assertEquals(5, activity.recyclerView.getAdapter().getItemCount());
        assertEquals("New two", item(4).title);
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrackOnceTheServiceIsConnected()
    {
        // With the extra set, the screen starts PLAY for index 3 during open(), once the service
        // is connected.
        open(new Intent().putExtra("AutoPlayTrack", 3));
        Intent play = next(P + "audio.action.PLAY");
        assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        player.onStartCommand(play, 0, 1);
        idle();
        // Index 3 is the feed row, so its title becomes the now-playing text.
        assertEquals("Feed track", player.getNowPlayingText());
    }

    @Test
    public void downloadFromTheContextMenuReachesTheCacheService()
    {
        open(new Intent());
        // Group 12 only hands the download to FileDownloader, so the intent is searched for among
        // the other started services.
        activity.onContextItemSelected(contextItem(1, 12));
        Intent download = shadowOf(app).getNextStartedService();
        while (!FileDownloader.class.getName().equals(download.getComponent().getClassName()))
        {
            download = shadowOf(app).getNextStartedService();
        }
        assertEquals(host + "track.wav", download.getStringExtra(P + "extra.FROM_URI"));
        // The cache records the url as QUEUED before any download runs.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(host + "track.wav").state);
    }

    @Test
    public void downloadAndPlayCancelAndDeleteGoThroughTheCacheService() throws Exception
    {
        open(new Intent());
        String url = host + "track.wav";
        // Group 11 starts FileDownloader with AUTOPLAY set and a PendingIntent that plays row 1
        // when the download ends.
        activity.onContextItemSelected(contextItem(1, 11));
        Intent download = next(FileDownloader.class.getName());
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The saved intent inside the PendingIntent is read back to check its action and index.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));

        // Group 13 sends a CANCEL for the same url.
        activity.onContextItemSelected(contextItem(1, 13));
        assertEquals(url, next(P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));

        // Creates the cached file and marks it downloaded, so the delete entry has something to
        // remove.
        File file = new File(cache.getFilePath(url));
        assertTrue(file.createNewFile());
        cache.setDownloaded(url, true);
        activity.onContextItemSelected(contextItem(1, 19));
        // The delete finishes off the test thread, so the loop polls for up to 100 rounds of 50
        // ms, idling the looper each time.
        for (int i = 0; cache.isDownloaded(url) && i < 100; i++)
        {
            Thread.sleep(50);
            idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void aListThatArrivesIsSyncedWithTheCache() throws Exception
    {
        String url = host + "track.wav";
        // A cache map that marks the url downloaded under the file name "gone.wav", which does not
        // exist, registered under "audio_cache.dat" before the screen opens.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(url, "gone.wav");
        map.setDownloaded(url, true);
        AudioCacheService.registerCache("audio_cache.dat", map);
        open(new Intent());
        // The file is gone, so the sync takes back the downloaded mark.
        for (int i = 0; cache.isDownloaded(url) && i < 100; i++)
        {
            Thread.sleep(50);
            idle();
        }
        // Cleared before the assert, so a failing assert does not leave the map registered for
        // later tests.
        AudioCacheService.registerCache("audio_cache.dat", null);
        assertFalse(cache.isDownloaded(url));
    }

    @Test
    public void playPauseRestartAndStopOfARowReachThePlayer()
    {
        open(new Intent());
        // Group 14 plays row 1; the PLAY intent is delivered by hand.
        activity.onContextItemSelected(contextItem(1, 14));
        player.onStartCommand(next(P + "audio.action.PLAY"), 0, 1);
        idle();
        assertTrue(player.isPlaying());
        // Group 16 pauses. After a second of playing, the position is past zero.
        activity.onContextItemSelected(contextItem(1, 16));
        player.onStartCommand(next(P + "audio.action.PAUSE"), 0, 2);
        assertTrue(player.isPaused());
        assertTrue(player.getPosition() > 0);
        // Group 18 restarts without a delivered intent: after idling, the position is back at 0.
        activity.onContextItemSelected(contextItem(1, 18));
        idle();
        assertEquals(0, player.getPosition());
        // Group 17 sends STOP, delivered by hand.
        activity.onContextItemSelected(contextItem(1, 17));
        player.onStartCommand(next(P + "audio.action.STOP"), 0, 3);
        assertTrue(player.isStopped());
    }

    @Test
    public void setAsAlarmStartsSetRingtoneServiceOnceStorageIsGranted() throws Exception
    {
        open(new Intent());
        // The screen's flag leaves the entry off; the test switches it on to reach the path.
        Field enabled = Audio358384.class.getDeclaredField("alarmSoundEnabled");
        enabled.setAccessible(true);
        enabled.setBoolean(activity, true);
        // Robolectric's Settings.System.canWrite already allows; storage is granted here.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 sets row 0 as the alarm sound.
        activity.onContextItemSelected(contextItem(0, 3));
        Intent set = next(SetRingtoneService.class.getName());
        assertEquals("Asset track", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("audio", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        // The service gets the item, the "audio" folder and the alarm ringtone type.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }

    @Test
    public void recreationRestoresTheTrackInfoFieldsTheirScrollAndTheListScroll() throws Exception
    {
        // Repeats ITEM 20 times, giving 23 rows, enough to scroll to position 15.
        feedItems = new String(new char[20]).replace("\0", String.format(ITEM, "Feed track", host));
        open(new Intent());
        // Sixty lines make the info dialog's scroll view tall enough to scroll by 40.
        item(2).description = new String(new char[60]).replace("\0", "A long description line.\n");
        trackInfo(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);
        activity.recyclerView.scrollToPosition(15);
        idle();
        int first = activity.layoutManager.findFirstCompletelyVisibleItemPosition();
        // A first visible position above 0 proves the list scrolled, so the restore check below
        // means something.
        assertTrue(first > 0);
        // Only LOAD is handled after recreation: the list saved by the first open answers it.
        activity = screen.recreate().get();
        idle();
        manager("LOAD");
        // Robolectric does not show the managed dialog again; the fields it is shown from are restored.
        assertTrue(activity.showingTrackInfo);
        assertTrue(activity.trackInfoTitle.endsWith("Now Playing"));
        assertTrue(activity.trackInfoShoutcast.contains("Bitrate: 64 kbps"));
        assertEquals(40, activity.trackInfoScrollY);
        assertEquals(first, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void anAssetInfoFetchCutShortByRecreationRunsAgainBeforeTheListIsLoaded() throws Exception
    {
        open(new Intent());
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        activity.onContextItemSelected(contextItem(0, 6));
        activity = screen.recreate().get();
        // A device restores the showing progress dialog, preparing it again, before LOAD answers.
        activity.onPrepareDialog(3, activity.onCreateDialog(3));
        activity.pendingTask.get(10, TimeUnit.SECONDS);
        idle();
        // The tags arrive even though the list had not been loaded again when the task ran.
        assertEquals("Asset Artist", dialogText(R.id.artist_text));
    }
}
