/*
 * Each manager class listed below gets its own run of these tests. Each manager is an
 * IntentService that is built around one intent and handles it synchronously. Its action and
 * broadcast names come from its simple name with underscores turned into dots, while all managers
 * share one extra prefix and the file "list.json". The current playlist is read and written
 * through static methods by reflection, so it carries over between the new instances each run
 * builds; results are read from the last broadcast the app has recorded.
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Each playlist manager's jobs through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Unlike actions, extras use this one prefix for every manager.
	 */
	private static final String EXTRA = "com.callevio.grpkhtinbf.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {{Audio93812_PlaylistManager.class}, {Audio93813_PlaylistManager.class},
				{Audio93814_PlaylistManager.class}, {Audio93815_PlaylistManager.class}, {Audio93816_PlaylistManager.class}});
	}

	private final Class<? extends IntentService> manager;
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();

	public PlaylistManagerTest(Class<? extends IntentService> manager) {
		this.manager = manager;
		// For example, Audio93812_PlaylistManager gives
		// "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.", and its load action is that
		// prefix plus "action.LOAD".
		prefix = "com.callevio.grpkhtinbf." + manager.getSimpleName().replace("_", ".") + ".";
	}

	private Intent intent(String action) {
		// Every intent names list.json; some tests then put another FILENAME over it.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", "list.json");
	}

	/** Runs the intent on a new manager; returns the last broadcast, which must have the action given. */
	private Intent run(Intent intent, String broadcast) {
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		return lastBroadcast(broadcast);
	}

	private Intent lastBroadcast(String broadcast) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast is used; the call throws if nothing has been broadcast.
		Intent last = sent.get(sent.size() - 1);
		assertEquals(prefix + "broadcast." + broadcast, last.getAction());
		return last;
	}

	private Object currentPlaylist(Object set) throws Exception {
		Method method = set == null ? manager.getDeclaredMethod("getCurrentPlaylist")
				: manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		method.setAccessible(true);
		// invoke with a null receiver works only because both methods are static; setAccessible
		// allows them to be non-public.
		return set == null ? method.invoke(null) : method.invoke(null, set);
	}

	private static Playlist playlist(String name) {
		Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
		builder.name = name;
		builder.description = "songs";
		return builder.build();
	}

	@Test
	public void loadsAFreshFileAndTellsWhyOthersAreNotLoaded() throws Exception {
		Playlist saved = playlist("saved");
		currentPlaylist(saved);
		run(intent("SAVE"), "PLAYLIST_SAVED");

		run(intent("LOAD"), "PLAYLIST_LOADED");
		Playlist loaded = (Playlist) currentPlaylist(null);
		// Loading replaced the current playlist with one read back from list.json.
		assertTrue(loaded.matches(saved) && !loaded.sameAs(saved));
		assertEquals("songs", loaded.description);

		// Sleeping 5 ms makes the file older than the 1 ms maximum age, so the load reports STALE.
		Thread.sleep(5);
		assertEquals("STALE", run(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED")
				.getStringExtra(EXTRA + "STATUS"));
		assertEquals("NOT_FOUND", run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"), "PLAYLIST_NOT_LOADED")
				.getStringExtra(EXTRA + "STATUS"));
		// Mode 0 overwrites list.json with text that is not a playlist, which the load must report
		// as ERROR_LOADING.
		OutputStream out = app.openFileOutput("list.json", 0);
		out.write("not a playlist".getBytes());
		out.close();
		assertEquals("ERROR_LOADING", run(intent("LOAD"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandsPlaylistFilesFromTheLocalServerAndSavesAfter() throws Exception {
		// The server binds fixed port 18938 because the Audio93812 resources address that port;
		// creation throws if the port is already taken.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
		server.createContext("/Audio93812.m3u", exchange -> {
			byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nstream\n\n#EXTINF:1,Beep\nbeep.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			currentPlaylist(playlist("Audio93812/playlist"));
			Intent expand = intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93812_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93812_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93812_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93812_track_types)
					.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED the last broadcast.
			run(expand, "PLAYLIST_SAVED");
			Playlist expanded = (Playlist) currentPlaylist(null);
			assertEquals("Audio93812/playlist", expanded.id);
			assertEquals("songs", expanded.description);
			assertEquals(3, expanded.size());
			assertTrue(expanded.getItem(0).isAsset());
			assertTrue(expanded.getItem(1).source.isLiveStream());
			assertEquals("Beep", expanded.getItem(2).title);
			assertEquals("http://127.0.0.1:18938/beep.wav", expanded.getUri(2));
			assertTrue(expanded.getItem(2).isCacheable());

			// Reading list.json back and finding beep's uri at index 2 shows that the saved file
			// holds the expanded list.
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
			loader.load(app, "list.json");
			assertEquals(2, loader.toPlaylist(app).indexOfUri("http://127.0.0.1:18938/beep.wav"));

			// Audio93815's playlist file is not served: the expansion fails.
			expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93815_track_files)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93815_track_types);
			assertEquals("ERROR_EXPANDING", run(expand, "ERROR").getStringExtra(EXTRA + "STATUS"));
		} finally {
			// Stopping the server in finally frees the fixed port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void cancelStopsTheLoadAndExpansionThatFollow() throws Exception {
		currentPlaylist(playlist("saved"));
		run(intent("SAVE"), "PLAYLIST_SAVED");
		// startCommand runs onStartCommand rather than onHandleIntent; CANCEL is handled there,
		// and the service stops itself.
		IntentService service = Robolectric.buildService(manager, intent("CANCEL")).create().startCommand(0, 0).get();
		assertTrue(shadowOf(service).isStoppedBySelf());

		// The same instance then handles LOAD, so the cancel it recorded makes LOAD report
		// CANCELLED_LOADING.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent("LOAD")));
		assertEquals("CANCELLED_LOADING", lastBroadcast("ERROR").getStringExtra(EXTRA + "STATUS"));
		// A cancelled expansion is told with one CANCELLED_EXPANDING broadcast.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// This is the index of the first broadcast that EXPAND sends.
		int before = sent.size();
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent("EXPAND")));
		assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
	}
}
