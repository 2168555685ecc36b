/*
 * Tests the Audio358385 launcher screen through its visible behaviour, with real AudioService and
 * AudioCacheService instances bound to it. Expected text comes from resource strings and arrays.
 * The context menu is reached by long-pressing a row and clicking the entry with the matching
 * title in the AlertDialog. Tests that need a network start their own HttpServer, which tearDown
 * stops. Started intents are not delivered by themselves, so next() takes them and the test passes
 * them to the services. Background results are waited for by polling with sleep and main-looper
 * idles.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio358385 as a user reaches it: its launcher screen with the sample tracks, bound to the real
 * AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio358385Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> audioController;
	private ServiceController<AudioCacheService> cacheController;
	private ActivityController<Audio358385> screen;
	private AudioService audioService;
	private Audio358385 activity;
	private RecyclerView list;
	private HttpServer server;

	@Before public void setUp()
	{
		// A preparation delay of 0 means a delivered PLAY is playing after a single idle.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		audioController = Robolectric.buildService(AudioService.class).create();
		audioService = audioController.get();
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		final AudioCacheService cacheService = cacheController.get();
		final ShadowApplication shadowApp = shadowOf(app);
		// The audio binding matches only an intent with this START action and component.
		final Intent audioIntent = new Intent("com.mivorio.dev601399.app628826.audio.action.START", null, app, AudioService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(audioIntent,
			new ComponentName(app, AudioService.class), audioService.onBind(audioIntent));
		final Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
			new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheIntent));
		// The screen is built after both bindings are registered, so its binds during setup find
		// them.
		screen = Robolectric.buildActivity(Audio358385.class).setup();
		activity = screen.get();
		// Idling delivers the service connections to the screen.
		shadowOf(Looper.getMainLooper()).idle();
		list = (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/**
	 * The screen's receivers stay in the process-wide LocalBroadcastManager until onStop, and
	 * AudioService.instance until onDestroy: a later test class must not meet them.
	 */
	@After public void tearDown()
	{
		screen.pause().stop().destroy();
		cacheController.destroy();
		audioController.destroy();
		if (server != null)
		{
			server.stop(0);
		}
	}

	private AudioItem item(final int position)
	{
		return (AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(position);
	}

	/** Long-presses a row and picks the entry of its context menu that has that title. */
	private void select(final int position, final int titleRes)
	{
		// The long press shows the menu as an AlertDialog, whose entries are matched by title
		// text; every matching entry is clicked.
		list.getChildAt(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final Adapter entries = shadowOf(menu).getAdapter();
		for (int i = 0; i < entries.getCount(); i++)
		{
			if (app.getString(titleRes).equals(entries.getItem(i).toString()))
			{
				shadowOf(menu).clickOnItem(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the background metadata task finish and its result reach the main thread. */
	private Dialog waitForInfoDialog() throws InterruptedException
	{
		// Waits up to 100 rounds of 50 ms for a showing dialog that has title_text, so a progress
		// dialog is not mistaken for the info dialog; gives null on timeout.
		for (int i = 0; i < 100; i++)
		{
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
			{
				return dialog;
			}
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		return null;
	}

	private static String text(final Dialog dialog, final int id)
	{
		final TextView view = (TextView) dialog.findViewById(id);
		// Hidden fields read as "", so a missing tag compares equal to the empty string.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	/** Closes the screen and opens it again from its launcher entry with that intent. */
	private void reopen(final Intent intent)
	{
		// The old screen is destroyed first so its receivers are gone before the new one
		// registers.
		screen.pause().stop().destroy();
		activity = (screen = Robolectric.buildActivity(Audio358385.class, intent).setup()).get();
		shadowOf(Looper.getMainLooper()).idle();
		list = (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** The next started service intent with that action (or, without one, that class); null if none. */
	private Intent next(final String action)
	{
		// Gives null instead of failing, so a test can assert that nothing was started.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			if (action.equals(intent.getAction() != null ? intent.getAction() : intent.getComponent().getClassName()))
			{
				return intent;
			}
		}
		return null;
	}

	/** Lets background threads and the main looper run until the condition holds. */
	private static void await(final BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 200 rounds of 50 ms, about ten seconds; the final assert then fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test public void opensWithItsTracks()
	{
		final String[] titles = app.getResources().getStringArray(R.array.Audio358385_track_titles);
		final String[] descriptions = app.getResources().getStringArray(R.array.Audio358385_track_descriptions);
		// One row per array entry; each row's two text views match the arrays at the same index.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
		{
			final View row = list.getChildAt(i);
			assertEquals(titles[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
			assertEquals(descriptions[i], ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		}
	}

	@Test public void tapPlaysTheRowThroughTheAudioService()
	{
		list.getChildAt(1).performClick();
		Intent play = shadowOf(activity).getNextStartedService();
		// Other started services are skipped until the PLAY action appears.
		while (play != null && !audioService.getPlayAction().equals(play.getAction()))
		{
			play = shadowOf(activity).getNextStartedService();
		}
		assertNotNull(play);
		audioService.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audioService.isPlaying());
		// The service's current item equals the adapter's row 1 item, and the screen's title shows
		// the service's now-playing text.
		assertEquals(item(1), audioService.getCurrentItem());
		assertEquals(audioService.getNowPlayingText(),
			((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only "/7.html" is served, so the figures appear only if the status page is fetched from
		// that path at the stream's host.
		server.createContext("/7.html", exchange -> {
			final byte[] body = "<html><body>4,1,9,100,3,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		final AudioItem stream = item(2);
		stream.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.wav";

		select(2, R.string.audio_context_menu_track_info);
		final Dialog dialog = waitForInfoDialog();

		assertNotNull(dialog);
		final String separator = System.getProperty("line.separator");
		// The title line is the stream's title, a blank line, then the song from the page: "Song
		// A".
		assertEquals(stream.title + separator + separator + "Song A", text(dialog, R.id.title_text));
		// Page "4,1,9,100,3,128,..." gives the online status, 4 listeners with 3 unique, peak 9,
		// max 100 and 128 kbps, one per line.
		assertEquals(app.getString(R.string.metadata_status_online) + separator
			+ app.getString(R.string.metadata_current_listeners, 4, 3) + separator
			+ app.getString(R.string.metadata_peak_listeners, 9) + separator
			+ app.getString(R.string.metadata_max_listeners, 100) + separator
			+ app.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
	}

	@Test public void trackInfoOfAnAssetShowsItsTagsAndAMissingAssetAToast() throws Exception
	{
		// Every file descriptor counts as the same source, whatever its number.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The same "asset" key the transform produces, so the metadata is found for the asset row.
		final DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		select(0, R.string.audio_context_menu_track_info);
		final Dialog dialog = waitForInfoDialog();

		assertNotNull(dialog);
		assertEquals("Artist A", text(dialog, R.id.artist_text));
		assertEquals("Album A", text(dialog, R.id.album_text));
		assertEquals("1999", text(dialog, R.id.year_text));
		dialog.dismiss();

		// A file that does not exist gives the toast instead of a dialog.
		item(0).url = "missing.wav";
		select(0, R.string.audio_context_menu_track_info);

		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test public void shareTextOrdersAlbumArtistYear()
	{
		final AudioItem file = item(1);
		file.album = "Album";
		file.artist = "Artist";
		file.year = "1999";
		final AudioItem asset = item(0);
		asset.artist = "Artist";
		asset.year = "1999";

		select(1, R.string.audio_context_menu_share);
		// Row 1's text lists album, artist and year in brackets, joined by ", ", and ends with its
		// url.
		assertEquals(app.getString(R.string.listening_to, file.title + " (Album, Artist, 1999) " + file.url),
			shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		select(0, R.string.audio_context_menu_share);
		// Row 0 has no album, so only artist and year appear, and no url follows.
		assertEquals(app.getString(R.string.listening_to, asset.title + " (Artist, 1999)"),
			shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test public void shuffleAndRepeatButtonsToastAndTheirModesAreKeptOnReopening()
	{
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		// Repeat steps off, then the current song, then all songs; the second click leaves
		// ALL_TRACKS in the service.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());

		// After reopening, shuffle is still on, so one click turns it off, and repeat is still all
		// songs, so one click turns repeat off.
		reopen(new Intent());
		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test public void downloadForOfflineLandsTheFileAndDeleteRemovesIt() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.wav", exchange -> {
			// Sends 3000 zero bytes with a matching length, which the file length check below
			// compares against.
			exchange.sendResponseHeaders(200, 3000);
			exchange.getResponseBody().write(new byte[3000]);
			exchange.close();
		});
		server.start();
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav";
		item(1).url = url;
		final AudioCacheService cache = cacheController.get();
		// Android points java.io.tmpdir, where the downloads go, at the app's cache folder.
		final String tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class);
		try
		{
			select(1, R.string.audio_context_menu_download);
			// The FileDownloader intent from the download entry is handed to a real FileDownloader
			// service built for this test.
			downloader.withIntent(next(FileDownloader.class.getName())).create().startCommand(0, 1);
			await(() -> cache.isDownloaded(url));
			final File file = new File(cache.getFilePath(url));
			assertEquals(3000, file.length());

			// Delete runs off the main thread, so the test waits until the downloaded mark is
			// cleared and then checks the file is gone.
			select(1, R.string.audio_context_menu_delete_download);
			await(() -> !cache.isDownloaded(url));
			assertFalse(file.exists());
		}
		finally
		{
			downloader.destroy();
			System.setProperty("java.io.tmpdir", tmpdir);
		}
	}

	@Test public void autoPlayTrackPlaysItsRowAndAnIndexWithNoRowPlaysNothing()
	{
		// Index 9 has no row, so no PLAY is started and sharing falls back to the app's name.
		reopen(new Intent().putExtra("AutoPlayTrack", 9));
		assertNull(next(audioService.getPlayAction()));
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
			shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		reopen(new Intent().putExtra("AutoPlayTrack", 1));
		final Intent play = next(audioService.getPlayAction());
		// Index 1 has a row, so PLAY carries that index and the service plays row 1's title.
		assertEquals(1, play.getIntExtra("com.mivorio.dev601399.app628826.extra.TRACK_INDEX", -1));
		audioService.onStartCommand(play, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(audioService.isPlaying());
		assertEquals(item(1).title, audioService.getNowPlayingText());
	}

	@Test public void recreationRestoresTheTrackInfoFieldsAndTheAutoPlayTrackPlaysOn() throws Exception
	{
		reopen(new Intent().putExtra("AutoPlayTrack", 2));
		audioService.onStartCommand(next(audioService.getPlayAction()), 0, 1);
		// Five seconds of idling advance the playing position past zero.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		final int position = audioService.getPosition();
		assertTrue(position > 0);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
		select(0, R.string.audio_context_menu_track_info);
		assertNotNull(waitForInfoDialog());

		// Recreation keeps the AutoPlayTrack intent; the loop delivers every PLAY the new screen
		// starts.
		activity = screen.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The host delivers whatever the new screen starts.
		for (Intent play; (play = next(audioService.getPlayAction())) != null; )
		{
			audioService.onStartCommand(play, 0, 2);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric does not show the managed dialog again; the fields it is shown from are restored.
		assertTrue(activity.showingTrackInfo);
		assertEquals("Asset track", activity.trackInfoTitle);
		assertEquals("Artist A", activity.trackInfoArtist);
		assertTrue(audioService.isPlaying());
		// Playback goes on from where it was rather than starting over, so the position is not
		// behind the earlier one.
		assertTrue(audioService.getPosition() >= position);
	}
}
