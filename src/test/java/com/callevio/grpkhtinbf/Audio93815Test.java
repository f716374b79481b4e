package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio93815 screen's jobs through its own views and menus, its playlist file served at 127.0.0.1:18938. */
@RunWith(RobolectricTestRunner.class)
public class Audio93815Test {

	private static final String TONE = "http://127.0.0.1:18938/tone.wav";

	private HttpServer server;
	private volatile int pageStatus = 200;
	private volatile int pageRequests;
	private Host host;
	private AudioService service;
	private Audio93815 screen;

	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Other test runs may hold the port for a while.
		for (long end = System.currentTimeMillis() + 60000; server == null; Thread.sleep(100)) {
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
			} catch (BindException e) {
				assertTrue(System.currentTimeMillis() < end);
			}
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.equals("/7.html");
			pageRequests += page ? 1 : 0;
			byte[] body = (path.endsWith(".m3u") ? "#EXTINF:5,Tone\ntone.wav\n#EXTINF:-1,Radio\nradio\n"
					: "<html><body>3,1,9,100,7,128,Jazz Hour</body></html>").getBytes("UTF-8");
			exchange.sendResponseHeaders(page ? pageStatus : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		host = new Host();
		service = host.service(AudioService.class);
		screen = Robolectric.buildActivity(Audio93815.class).setup().get();
		host.run();
	}

	@After
	public void close() {
		server.stop(0);
	}

	private RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static String text(Object in, int id) {
		View view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/** Long-presses the row and picks the item of the group from the menu the screen and its adapter build. */
	private void pick(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no item of group " + group);
	}

	private void longPress(int row, int group) {
		pick(row, group);
		host.run();
	}

	/** The track-info dialog once shown; it is removed, as Robolectric prepares a managed dialog only when it creates it. */
	private Dialog trackInfo(int row) throws InterruptedException {
		screen.showingTrackInfo = false;
		screen.removeDialog(2);
		longPress(row, 6);
		until(() -> screen.showingTrackInfo);
		return shadowOf(screen).getDialogById(2);
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String shared() {
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithThePlaylistFileExpandedIntoRows() {
		assertEquals("Playlist 93815", screen.getTitle().toString());
		RecyclerView list = list();
		assertEquals(3, list.getChildCount());
		assertEquals("Tone", text(list.getChildAt(0), R.id.row_title));
		assertEquals("Radio", text(list.getChildAt(1), R.id.row_title));
		assertEquals("Live stream", text(list.getChildAt(2), R.id.row_title));
	}

	@Test
	public void playsSeeksSkipsPausesAndStops() {
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
		click(R.id.next);
		assertEquals("Radio", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone", service.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatIndicatorsSwitchTheModes() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void optionsMenuSharesSetsModesAndRefreshes() {
		menu(R.id.share);
		assertEquals("Listening to Tone " + TONE, shared());
		menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertEquals("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.EXPAND",
				shadowOf(host.app).peekNextStartedService().getAction());
		host.run();
		assertEquals(3, list().getChildCount());
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		list().getChildAt(2).performClick();
		host.run();
		assertEquals("Live stream", service.getCurrentItem().title);
		assertEquals("Playing", text(list().getChildAt(2), R.id.row_state));
	}

	@Test
	public void showsTrackInfoFromTheStatusPageOrTheTags() throws Exception {
		Dialog info = trackInfo(1);
		assertEquals("Radio\n\nJazz Hour", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

		ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		info = trackInfo(0);
		assertEquals("Ann", text(info, R.id.artist_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void aStatusPageThatFailedIsNotAskedForAgain() throws Exception {
		pageStatus = 404;
		trackInfo(2);
		Dialog info = trackInfo(2);
		assertEquals(1, pageRequests);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void setsATrackAsAlarmSoundButNotALiveStream() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(1, 3);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		pick(0, 3);
		Intent set = shadowOf(host.app).peekNextStartedService();
		assertEquals("Tone", ((AudioItem) set.getParcelableExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void sharesARow() {
		longPress(1, 4);
		assertEquals("Listening to Radio http://127.0.0.1:18938/radio", shared());
	}

	@Test
	public void longPressPlaysPausesRestartsStopsAndCaches() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		longPress(0, 14);
		assertTrue(service.isPlaying());
		longPress(0, 16);
		assertTrue(service.isPaused());
		longPress(0, 15);
		service.seekTo(3000);
		shadowOf(Looper.getMainLooper()).idle();
		longPress(0, 18);
		assertTrue(service.getCurrentPosition() < 1000);
		longPress(0, 17);
		assertTrue(service.isStopped());
		longPress(0, 12);
		assertTrue(cache.isCached(TONE));
		longPress(0, 19);
		until(() -> !cache.isCached(TONE));
		longPress(0, 11);
		assertTrue(cache.isCached(TONE));
		boolean autoplay = false;
		for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
			autoplay = sent.getAction().endsWith("AudioCache.broadcast.DOWNLOADED") ? sent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false) : autoplay;
		}
		assertTrue(autoplay);
	}
}
