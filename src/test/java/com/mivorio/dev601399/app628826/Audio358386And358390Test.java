/*
 * Tests the Audio358386 and Audio358390 screens under Robolectric, with a real AudioService and a
 * local HttpServer that serves a status page and an RSS feed. The service's binder is given to the
 * shadow application, so the screens bind to it. Each test opens a screen and then passes the
 * playlist manager the service intents the screen started, one action at a time, idling the main
 * looper after each so the manager's broadcasts reach the screen. onTestHost makes the manager
 * read its url arrays with the server's real port. hostLock can hold back every answer, which lets
 * a test stop the screen while a request is still open.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * The screens Audio358386 and Audio358390, whose lists are expanded by their PlaylistManagers:
 * they open with their tracks, play a tapped row, fill the list on the return from Home and show
 * the track info of a live stream and of an asset.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio358386And358390Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** The in-test media host, standing in for http://127.0.0.1:8642/. */
	private String host;
	private AudioService service;
	private ServiceController<AudioService> serviceController;
	/**
	 * Typed with a wildcard because it holds either screen; tearDown destroys it, so every test
	 * must open a screen.
	 */
	private ActivityController<?> screen;
	/** The host answers once it can take this lock. */
	private final ReentrantLock hostLock = new ReentrantLock();

	@Before
	public void setUp() throws Exception
	{
		// Port 0 lets the system pick a free port, so host can only be built after create and must
		// exist before the feed body below embeds it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		serve("/7.html", "<html><body>3,1,7,100,2,64,Now Playing</body></html>");
		// The feed's one item becomes the fourth row, "Feed track", and its enclosure points back
		// at this server.
		serve("/playlist.xml", "<rss version=\"2.0\"><channel><title>Feed</title><item><title>Feed track</title>"
				+ "<description>From the feed</description><enclosure url=\"" + host + "track.wav\"/></item></channel></rss>");
		server.start();
		// The screens bind this service; every track prepares in 100 ms.
		service = (serviceController = Robolectric.buildService(AudioService.class).create()).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		// Every data source reports a duration of 180000 ms, so no track ends within the
		// one-second idles.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
	}

	@After
	public void tearDown()
	{
		// The screen's receivers and AudioService.instance must not reach a later test class.
		screen.pause().stop().destroy();
		serviceController.destroy();
		server.stop(0);
		DataSource.reset();
		// These loaded playlists are static, so they outlive the test instance and must be cleared
		// by hand.
		Audio358386_PlaylistManager.setLoadedPlaylist(null);
		Audio358390_PlaylistManager.setLoadedPlaylist(null);
	}

	private void serve(String path, String body)
	{
		server.createContext(path, exchange -> {
			// Blocks only while a test holds hostLock, and the Home test watches for a thread
			// parked here.
			hostLock.lock();
			hostLock.unlock();
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The body's exact length is sent up front, so the response goes out with a fixed
			// length rather than chunked.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(bytes);
			}
		});
	}

	/** The next service intent with the action; binding records an intent too, which is skipped. */
	private Intent nextStarted(String action)
	{
		Intent intent;
		do
		{
			// When no intent is left this returns null and getAction throws, so a missing start
			// fails the test rather than looping forever.
			intent = shadowOf(app).getNextStartedService();
		}
		while (!action.equals(intent.getAction()));
		return intent;
	}

	private static void idle()
	{
		// Moves the paused looper's clock ahead one second, which covers the 100 ms preparation
		// and any posted steps.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	/**
	 * Creates the playlist manager on a base context whose arrays have the media host's urls
	 * pointed at host. Audio358384Test uses it too.
	 */
	static <T extends Service> T onTestHost(T manager, String host)
	{
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		// create attaches a base context and runs onCreate first; the base is then swapped for a
		// wrapper that delegates to the old one, so only later resource reads see the rewritten
		// arrays.
		ServiceController.of(manager, null).create();
		ReflectionHelpers.setField(manager, "mBase", new ContextWrapper(manager.getBaseContext()) {
			@Override public Resources getResources()
			{
				// Built from the app's own assets, metrics and configuration, so every other
				// lookup answers as before and only getStringArray changes.
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override public String[] getStringArray(int id)
					{
						String[] items = res.getStringArray(id);
						for (int i = 0; i < items.length; i++)
						{
							items[i] = items[i].replace("http://127.0.0.1:8642/", host);
						}
						return items;
					}
				};
			}
		});
		return manager;
	}

	/**
	 * Opens the screen; its manager then runs the requests of these actions in turn (with no saved
	 * list, LOAD finds none and the screen asks to EXPAND its arrays, which are then saved).
	 */
	private <A extends Activity> A open(Class<A> type, Consumer<Intent> manager, String... actions)
	{
		// setup runs the screen through create, start and resume; the service intents it starts
		// are only recorded, and run() then consumes them.
		A activity = type.cast((screen = Robolectric.buildActivity(type).setup()).get());
		run(type, manager, actions);
		return activity;
	}

	private void run(Class<?> type, Consumer<Intent> manager, String... actions)
	{
		for (String action : actions)
		{
			// The action is built from the screen's simple name, for example
			// "...Audio358386.PlaylistManager.action.LOAD", and the manager handles it
			// synchronously on the test thread.
			manager.accept(nextStarted("com.mivorio.dev601399.app628826." + type.getSimpleName() + ".PlaylistManager.action." + action));
			idle();
		}
	}

	/** Checks the rows, then taps the first one (the asset) and lets the service play it. */
	private void checkRowsAndPlay(Activity activity, RecyclerView list, String... titles)
	{
		idle();
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++)
		{
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		list.getChildAt(0).performClick();
		// The tap only records a start intent, so the test passes it to the service itself.
		service.onStartCommand(nextStarted(service.getPlayAction()), 0, 1);
		idle();
		assertTrue(service.isPlaying());
		assertEquals("Asset track", service.getNowPlayingText());
	}

	/** Picks Track info in the row's context menu, waits for the task and returns dialog 2's text. */
	private String trackInfo(Activity activity, RecyclerView list, int row, int textId) throws Exception
	{
		// Robolectric prepares a managed dialog only when it creates it, so an earlier info
		// dialog is removed first.
		activity.removeDialog(2);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		list.getChildAt(row).createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		// Group 6 is the Track info entry, and the check makes a reordered menu fail here instead
		// of running some other action.
		assertEquals(6, item.getGroupId());
		activity.onContextItemSelected(item);
		// The task is read only after the selection has started it; get blocks until its
		// background work ends, and the idle then runs its result step on the main looper.
		MetadataLoadTask task = activity instanceof Audio358386 ? ((Audio358386) activity).infoTask : ((Audio358390) activity).infoTask;
		task.get(10, TimeUnit.SECONDS);
		idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString();
	}

	/** Every asset reads as the same data source, whose tags are given here. */
	private static void tagAssets()
	{
		// Every asset descriptor maps to the key "asset", so the tag added under that key is what
		// the retriever returns for row 0.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
	}

	@Test
	public void screen386OpensThroughExpandAndPlaysATappedRow()
	{
		Audio358386 activity = open(Audio358386.class, onTestHost(new Audio358386_PlaylistManager(), host)::onHandleIntent, "LOAD", "EXPAND");
		// The expansion saved the list, so the manager reports SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio358386_PlaylistManager.readStatus(activity));
		checkRowsAndPlay(activity, activity.recyclerView, "Asset track", "Remote track", "Live stream", "Feed track");
	}

	@Test
	public void screen390OpensThroughExpandPlaysATappedRowAndLoadsTheSavedListOnTheNextStart()
	{
		Consumer<Intent> manager = onTestHost(new Audio358390_PlaylistManager(), host)::onHandleIntent;
		Audio358390 activity = open(Audio358390.class, manager, "LOAD", "EXPAND");
		assertEquals(PlaylistStatus.SAVED, Audio358390_PlaylistManager.readStatus(activity));
		checkRowsAndPlay(activity, activity.recyclerView, "Asset track", "Remote track", "Live stream", "Feed track");
		// The first screen is destroyed here, so tearDown only destroys the second; the manager
		// and its saved list carry over.
		screen.pause().stop().destroy();
		activity = open(Audio358390.class, manager, "LOAD");
		// The second start loads the saved list, so a LOAD alone yields all four rows and the
		// status is FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio358390_PlaylistManager.readStatus(activity));
		assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void screen386BackFromHomeFillsTheListWhoseExpansionEndedWhileItWasStopped() throws Exception
	{
		Audio358386_PlaylistManager manager = onTestHost(new Audio358386_PlaylistManager(), host);
		Audio358386 activity = open(Audio358386.class, manager::onHandleIntent, "LOAD");
		// The EXPAND intent is taken from the queue but not yet handled, so it can run on a thread
		// of its own.
		Intent expand = nextStarted("com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.EXPAND");
		// Home is pressed while the manager waits for the feed; its EXPANDED broadcast finds no receiver.
		hostLock.lock();
		Thread expanding = new Thread(() -> manager.onHandleIntent(expand));
		expanding.start();
		// Waits until a server thread is parked on hostLock, which means the manager's feed
		// request is open; the isAlive check ends the wait if the thread has already finished.
		while (expanding.isAlive() && !hostLock.hasQueuedThreads())
		{
			Thread.sleep(10);
		}
		// Stopping the screen before unlocking makes the expansion end while the screen is
		// stopped.
		screen.pause().stop();
		hostLock.unlock();
		expanding.join();
		idle();
		// No adapter means the screen never got the expanded list.
		assertNull(activity.recyclerView.getAdapter());
		screen.restart().resume();
		// On restart the screen asks for LOAD again, which now finds the saved list.
		run(Audio358386.class, manager::onHandleIntent, "LOAD");
		assertEquals(4, activity.recyclerView.getAdapter().getItemCount());
	}

	@Test
	public void screen386ShowsTheTrackInfoOfALiveStreamAndAnAsset() throws Exception
	{
		Audio358386 activity = open(Audio358386.class, onTestHost(new Audio358386_PlaylistManager(), host)::onHandleIntent, "LOAD", "EXPAND");
		// Row 2 is the live stream, whose title is read from the server's 7.html; only the end of
		// the title text is checked.
		assertTrue(trackInfo(activity, activity.recyclerView, 2, R.id.title_text).endsWith("Now Playing"));
		tagAssets();
		assertEquals("Asset Artist", trackInfo(activity, activity.recyclerView, 0, R.id.artist_text));
	}

	@Test
	public void screen390ShowsTheTrackInfoOfALiveStreamAndAnAsset() throws Exception
	{
		Audio358390 activity = open(Audio358390.class, onTestHost(new Audio358390_PlaylistManager(), host)::onHandleIntent, "LOAD", "EXPAND");
		assertTrue(trackInfo(activity, activity.recyclerView, 2, R.id.title_text).endsWith("Now Playing"));
		tagAssets();
		assertEquals("Asset Artist", trackInfo(activity, activity.recyclerView, 0, R.id.artist_text));
	}
}
