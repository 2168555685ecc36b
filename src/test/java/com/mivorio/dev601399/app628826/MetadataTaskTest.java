/*
 * Tests the metadata tasks under Robolectric: the delimited status-page parser, the fetch task
 * against a local HTTP server, and the asset and remote tag tasks against metadata registered with
 * ShadowMediaMetadataRetriever. One Recorder implements both listener interfaces and appends every
 * callback in arrival order, so each test asserts on a sequence of calls. A task's results are
 * only seen after finish, which must follow execute: it waits for the background work, then runs
 * the result delivery that was posted to the main looper. The server field lets tearDown stop
 * whatever server serveStatusPage started.
 */
package com.mivorio.dev601399.app628826;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

	/**
	 * Only set by serveStatusPage; it stays null in tests that start no server, which is why
	 * tearDown checks it.
	 */
	private HttpServer server;

	/** Records the listener calls in order. */
	private static final class Recorder implements MetadataFetchTask.ResultListener, InfoCallback {
		/**
		 * Holds results, infos and joined error strings in arrival order; a null entry is an
		 * onInfo call that carried no info.
		 */
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onResult(TrackResult result) {
			calls.add(result);
		}

		@Override
		public void onError(String html, int code) {
			calls.add(html + " " + code);
		}

		@Override
		public void onInfo(TrackInfo info) {
			calls.add(info);
		}
	}

	@After
	public void tearDown() {
		if (server != null) {
			// A delay of 0 stops at once without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** Serves the given body as the server root's 7.html and returns the live stream's url. */
	private String serveStatusPage(final String body) throws Exception {
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default,
		// so parallel runs do not collide.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html at the root is answered; the returned url names another path, so the test
		// relies on the task asking for this page on the stream's host.
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is in encoded bytes rather than characters, which matters once the body
			// holds non-ASCII text.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// getAddress gives the port that was actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.wav";
	}

	/** Waits for the background work, then runs the result delivery on the main looper. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// The timeout makes a hung task fail the test instead of blocking it, and get rethrows a
		// failure from the background work.
		task.get(10, TimeUnit.SECONDS);
		// Robolectric's paused main looper runs the posted delivery only when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void parserReadsAGoodPageOnly() {
		// The six comma-separated numbers before the title are what make the page parse.
		TrackResult result = TrackResultParser.parseDelimitedHtml(
				"<html><body>12,1,40,500,9,128,Band - Song, Live</body></html>");
		// The song title is the last field and keeps its own commas.
		assertEquals("Band - Song, Live", result.getSongTitle());

		// These are rejected in turn: three fields are too few, the fields are not numbers, and
		// the page has no body.
		assertNull(TrackResultParser.parseDelimitedHtml("<html><body>12,1,40</body></html>"));
		assertNull(TrackResultParser.parseDelimitedHtml("<html><body>a,b,c,d,e,f,g</body></html>"));
		assertNull(TrackResultParser.parseDelimitedHtml("ICY 404 Resource Not Found"));
	}

	@Test
	public void unreadableStatusPageReportsTheStreamUrlThenTheEmptyResult() throws Exception {
		String streamUrl = serveStatusPage("<html><body>not a status page</body></html>");
		Recorder recorder = new Recorder();
		MetadataFetchTask task = new MetadataFetchTask(recorder);
		task.execute(streamUrl);
		finish(task);
		// A page that is not a status page is reported as -1, before the shared empty result,
		// which is asserted to be the same instance.
		assertEquals(streamUrl + " -1", recorder.calls.get(0));
		assertSame(TrackResult.empty(), recorder.calls.get(1));

		// Binding and then closing a socket yields a port with no listener, so the request is
		// refused; the task reports this as -3.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String refusedUrl = "http://127.0.0.1:" + port + "/live/stream.wav";
		recorder.calls.clear();
		task = new MetadataFetchTask(recorder);
		task.execute(refusedUrl);
		finish(task);
		assertEquals(refusedUrl + " -3", recorder.calls.get(0));
		assertSame(TrackResult.empty(), recorder.calls.get(1));
	}

	@Test
	public void fileTasksGiveTheTagsOrNull() throws Exception {
		// 64 zero bytes are enough, because the shadow matches data sources and never reads the
		// content.
		File file = File.createTempFile("track", ".wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[64]);
		}
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// Registered metadata is only found if the task's setDataSource call produces an equal
		// DataSource: the same descriptor, offset 0 and the file length.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		// Nothing listens on this port; the shadow answers by matching the url together with an
		// empty header map.
		String url = "http://127.0.0.1:8642/track.wav";
		DataSource remote = DataSource.toDataSource(url, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
		String badUrl = "http://127.0.0.1:8642/missing.wav";
		// The shadow throws this when the task sets badUrl as its source, and the test expects a
		// null info in return.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(badUrl, new HashMap<String, String>()),
				new IllegalArgumentException("unreadable"));

		Recorder recorder = new Recorder();
		AssetMetadataTask assetTask = new AssetMetadataTask(recorder);
		assetTask.execute(afd);
		finish(assetTask);
		RemoteMetadataTask remoteTask = new RemoteMetadataTask(recorder);
		remoteTask.execute(url);
		finish(remoteTask);
		RemoteMetadataTask badTask = new RemoteMetadataTask(recorder);
		badTask.execute(badUrl);
		finish(badTask);

		// The calls arrive as asset, remote, bad, because each finish completes one delivery
		// before the next task starts.
		TrackInfo info = (TrackInfo) recorder.calls.get(0);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
		assertEquals("Remote", ((TrackInfo) recorder.calls.get(1)).artist);
		assertNull(recorder.calls.get(2));
		file.delete();
	}
}
