/*
 * Tests the cache service under Robolectric against a local HTTP server bound to a free loopback
 * port. Commands go straight into onStartCommand, and the worker services that the cache service
 * starts are then run by hand. Each test checks the broadcasts a receiver has collected, the cache
 * state and the files on disk. Every server path answers 200 with AUDIO: paths ending in .html are
 * labelled text/html, and paths starting with /slow hold back a second copy until the release
 * latch opens.
 */
package com.callevio.grpkhtinbf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.callevio.grpkhtinbf.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The download tests expect the cached file to hold exactly these bytes.
	 */
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
	/**
	 * Action names are built as ACTION plus "action." or "broadcast." plus a name, and extras as
	 * EXTRA plus a name.
	 */
	private static final String ACTION = "com.callevio.grpkhtinbf.AudioCache.";
	private static final String EXTRA = "com.callevio.grpkhtinbf.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * The slow handler waits on this latch. The cancel test opens it once it has cancelled, and
	 * tearDown opens it as well so that no handler thread stays blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// A length of 0 sends a chunked body of open length, so the slow handler can keep the
			// response open between its two writes.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
				out.flush();
				if (slow) {
					// If the latch is never opened, the second write still happens once the 10
					// seconds run out.
					release.await(10, TimeUnit.SECONDS);
					out.write(AUDIO);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		IntentFilter filter = new IntentFilter();
		// Only these eight broadcast actions are recorded, and received() filters the recorded
		// list again by a single name.
		for (String name : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
				"DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(ACTION + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The service is created and its onCreate runs, but the tests then call its methods or
		// onStartCommand directly.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void command(String action, String extra, String value) {
		Intent intent = new Intent(ACTION + "action." + action).putExtra(EXTRA + extra, value);
		// Every command carries AUTOPLAY true, which the download tests expect to be echoed in the
		// DOWNLOADED and ALREADY_IN_CACHE broadcasts. Idling the main looper delivers any
		// broadcasts queued by the command before this method returns.
		service.onStartCommand(intent.putExtra(EXTRA + "AUTOPLAY", true), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the services the cache service started, as the system would; returns how many. */
	@SuppressWarnings("unchecked")
	private int runStarted() throws Exception {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// The component's class is taken to be an IntentService.
			Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			// Each intent gets a fresh instance that handles it on this thread and is then
			// destroyed. Idling delivers its broadcasts, and any service it starts in turn is
			// picked up by the next pass of the loop.
			Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
			shadowOf(Looper.getMainLooper()).idle();
			count++;
		}
		return count;
	}

	private List<String> received(String name, String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(ACTION + "broadcast." + name))
				values.add(String.valueOf(intent.getExtras().get(EXTRA + extra)));
		return values;
	}

	@Test
	public void downloadsIntoTheCacheAndBroadcastsEachState() throws Exception {
		String uri = url("/song.mp3");
		command("DOWNLOAD", "FROM_URI", uri);
		// The uri is QUEUED straight after the command, before any worker has run.
		assertEquals(CacheState.QUEUED, service.getState(uri));
		assertEquals(1, runStarted());

		// The status broadcasts must arrive in this order, with nothing in between.
		assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
		assertEquals(asList("true"), received("DOWNLOADED", "AUTOPLAY"));
		assertEquals(asList(service.getPath(uri)), received("DOWNLOADED", "TO_PATH"));
		assertTrue(service.isCached(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getPath(uri)).toPath()));
		assertTrue(service.getPath(uri).startsWith(service.getDirectory()));
	}

	@Test
	public void aCachedFileAnswersAlreadyInCacheUntilDeleted() throws Exception {
		String uri = url("/song.mp3");
		// A cached uri is needed here, so this download runs first without the command path.
		service.download(uri, false, false);
		runStarted();
		String path = service.getPath(uri);

		command("DOWNLOAD", "FROM_URI", uri);
		// For a cached uri, no worker starts; the service sends ALREADY_IN_CACHE with the existing
		// path instead.
		assertEquals(0, runStarted());
		assertEquals(asList(path), received("ALREADY_IN_CACHE", "TO_PATH"));
		assertEquals(asList("true"), received("ALREADY_IN_CACHE", "AUTOPLAY"));
		// With true as the second argument, download starts a service even for a cached uri, and
		// that intent carries OVERWRITE true.
		service.download(uri, true, false);
		assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));

		command("DELETE", "FROM_URI", uri);
		// DELETED does not arrive during command(), so the test polls for up to about 5 seconds
		// (500 passes of 10 ms), idling the looper on each pass.
		for (int i = 0; i < 500 && received("DELETED", "TO_PATH").isEmpty(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(asList(path), received("DELETED", "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		// After a delete, the uri stays known, with state READY.
		assertEquals(CacheState.READY, service.getState(uri));
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		// The .html path makes the server answer text/html, which the service is expected to
		// reject with ERROR and leave no file behind.
		String uri = url("/error.html");
		service.download(uri, false, false);
		runStarted();

		assertEquals(CacheState.ERROR, service.getState(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		// The FILE extra of the ERROR broadcast carries the source uri.
		assertEquals(asList(uri), received("ERROR", "FILE"));
		assertTrue(received("ERROR", "ERROR_MESSAGE").get(0).contains("text/html"));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String uri = url("/slow.mp3");
		service.download(uri, false, false);
		// The downloader is built by hand and its onHandleIntent is run on another thread. This
		// lets the test thread cancel while the worker is blocked in the slow response.
		Intent intent = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
		worker.start();
		// The loop polls for up to about 5 seconds until the worker reports DOWNLOADING.
		for (int i = 0; i < 500 && service.getState(uri) != CacheState.DOWNLOADING; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}

		service.cancelDownload(uri);
		// cancelDownload starts a new intent. Handing it to the same downloader instance, with
		// startId 2, lets the cancel reach the instance whose worker is still running.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Opening the latch lets the server finish the response so the worker can return; join
		// waits for it for up to 10 seconds.
		release.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CacheState.CANCELLED, service.getState(uri));
		assertFalse(service.isCached(uri));
		assertFalse(new File(service.getPath(uri)).exists());
		// A cancelled download must leave neither the final file nor the temp file.
		assertFalse(new File(service.getTempPath(uri)).exists());
	}

	@Test
	public void savesAndLoadsTheCacheIndex() throws Exception {
		String uri = url("/song.mp3");
		// The entry is built by setters alone, with no download, and is then written to index.dat
		// by the saver that SAVE_CACHE starts.
		service.setPath(uri, "/music/song.mp3");
		service.setCompleted(uri, true);
		service.setPosition(uri, 42);
		command("SAVE_CACHE", "FILENAME", "index.dat");
		runStarted();
		assertEquals(asList("index.dat"), received("SAVED", "FILENAME"));

		// A fresh service instance does not hold the entry, so whatever load brings back must come
		// from index.dat.
		service = Robolectric.buildService(AudioCacheService.class).create().get();
		assertFalse(service.contains(uri));
		command("LOAD_CACHE", "FILENAME", "index.dat");
		runStarted();
		assertEquals(asList("index.dat"), received("LOADED", "FILENAME"));
		assertTrue(service.isCached(uri));
		assertEquals("/music/song.mp3", service.getPath(uri));
		assertEquals(42, service.getItem(uri).position);
		// This is the only STATUS_CHANGE in the test, so the setters, the save and the load sent
		// none.
		service.setState(uri, CacheState.PLAYING);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList("PLAYING"), received("STATUS_CHANGE", "STATUS"));
	}

	@Test
	public void selectingAnotherFileSavesTheLoadedOneThenLoadsIt() throws Exception {
		String uri = url("/song.mp3");
		// Selecting a file when none is loaded starts a load of that file, which runStarted runs.
		service.selectCacheFile("one.dat");
		runStarted();
		service.setCompleted(uri, true);

		// Because one.dat is loaded, selecting two.dat starts only a saver for one.dat. The load
		// of two.dat waits for that saver's SAVED broadcast.
		service.selectCacheFile("two.dat");
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		// Results for other file names are ignored: no load starts, the cache stays.
		app.sendBroadcast(new Intent("com.callevio.grpkhtinbf.AudioCacheSaver.broadcast.SAVED")
				.putExtra(EXTRA + "FILENAME", "other.dat"));
		app.sendBroadcast(new Intent("com.callevio.grpkhtinbf.AudioCacheLoader.broadcast.LOADED")
				.putExtra(EXTRA + "FILENAME", "other.dat").putExtra(EXTRA + "AUDIO_CACHE", new AudioCacheMap()));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(service.isCached(uri));

		// Running the saver sends SAVED for one.dat. This starts exactly one load, of two.dat,
		// which replaces the cache and drops the uri.
		Robolectric.buildIntentService(AudioCacheSaver.class, save).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStarted());
		assertEquals(asList("one.dat", "two.dat"), received("LOADED", "FILENAME"));
		assertFalse(service.contains(uri));

		// Going back to one.dat starts two services, a save of two.dat and then a load of one.dat.
		// The load brings back the uri that was saved with one.dat.
		service.selectCacheFile("one.dat");
		assertEquals(2, runStarted());
		assertTrue(service.isCached(uri));
	}
}
