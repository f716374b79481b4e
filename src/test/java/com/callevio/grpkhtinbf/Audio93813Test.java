package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio93813's jobs, driven as a user does: the launcher, its list, its controls and its menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio93813Test {

	private final Host host = new Host();
	private HttpServer server;
	private ActivityController<Audio93813> controller;
	private boolean statusPage = true;
	private int statusRequests;
	private Audio93813 screen;

	/** Serves the stream server's status page and the downloadable tone. */
	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
		server.createContext("/", exchange -> {
			boolean page = exchange.getRequestURI().getPath().equals("/7.html");
			statusRequests += page ? 1 : 0;
			byte[] body = page ? "<html><body>4,1,9,100,20,128,Live song</body></html>".getBytes("UTF-8") : new byte[2048];
			exchange.sendResponseHeaders(page && !statusPage ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		assertTrue(host.app.getPackageManager().queryIntentActivities(launcher, 0).stream().anyMatch(i -> i.activityInfo.name.equals(Audio93813.class.getName())));
		controller = Robolectric.buildActivity(Audio93813.class).setup();
		screen = controller.get();
		host.run();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private View row(int index) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getLayoutManager().findViewByPosition(index);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String shown(int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	/** Long-presses the row and picks the entry with the given title from its context menu. */
	private void longPress(int index, String entry) {
		row(index).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(entry)) {
				items.performItemClick(items.getChildAt(i), i, i);
				host.run();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	private String preference(String key) {
		return screen.getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	/** Waits for the track-info lookup to end, then gives the dialog that shows its result. */
	private View infoDialog() throws InterruptedException {
		for (int i = 0; i < 1000 && screen.trackInfoTask != null; i++) {
			Thread.sleep(10);
			host.run();
		}
		host.run();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() {
		assertEquals("Playlist 93813", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone download", text(row(1), R.id.row_title));
		assertEquals("Live stream", text(row(2), R.id.row_title));
	}

	@Test
	public void aRowTapPlaysAndTheControlsPauseSkipSeekAndStop() {
		row(0).performClick();
		host.run();
		assertTrue(service().isPlaying());
		assertEquals("Tone", shown(R.id.track_title));
		assertEquals("0:05", shown(R.id.time_total));
		assertEquals("Playing", text(row(0), R.id.row_state));

		click(R.id.pause);
		assertTrue(service().isPaused());
		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals("Tone download", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Tone", service().getNowPlayingText());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, service().getCurrentPosition());
		assertEquals("0:02", shown(R.id.time_current));

		menu(R.id.stop);
		assertTrue(service().isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", preference("PLAYLIST_MODE"));

		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
		menu(R.id.repeat_mode_all);
		row(0).performClick();
		host.run();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
	}

	@Test
	public void theMenuHasNoRefreshGoesToTheCurrentTrackAndShares() {
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
		menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		row(1).performClick();
		host.run();
		menu(R.id.share);
		assertEquals("Listening to Tone download http://127.0.0.1:18938/tone.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsAStreamsStatusPage() throws Exception {
		longPress(2, "Track info");
		View info = infoDialog();
		assertTrue(text(info, R.id.title_text).matches("(?s)Live stream\\s+Live song"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Server is online"));
	}

	@Test
	public void trackInfoShowsAFilesTextsAndPausesIt() throws Exception {
		row(0).performClick();
		host.run();
		longPress(0, "Track info");
		View info = infoDialog();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("A second of tone, shipped with the app", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertTrue(service().isPaused());
	}

	@Test
	public void aStreamWhosePageFailedIsNotAskedAgain() throws Exception {
		statusPage = false;
		longPress(2, "Track info");
		assertEquals("Live stream", text(infoDialog(), R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();
		longPress(2, "Track info");
		assertNull(screen.trackInfoTask);
		assertEquals(1, statusRequests);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setAsSetsTheToneAndRefusesALiveStream() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as notification sound");
		assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
		longPress(2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRowMenuSharesATrack() {
		longPress(0, "Share");
		assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void longPressPlaysPausesStopsAndCachesARow() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = "http://127.0.0.1:18938/tone.wav";
		longPress(1, "Play");
		assertTrue(service().isPlaying());
		longPress(1, "Pause");
		assertTrue(service().isPaused());
		longPress(1, "Resume");
		assertTrue(service().isPlaying());
		longPress(1, "Stop");
		assertTrue(service().isStopped());

		longPress(1, "Cache and play");
		assertTrue(cache.isCached(uri));
		cache.setPosition(uri, 3000);
		longPress(1, "Play from the start");
		assertEquals(0, cache.getItem(uri).position);
		longPress(1, "Delete cached file");
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aCachedTrackIsStillCachedWhenTheScreenComesBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPress(1, "Add to cache");
		controller.pause().stop().restart().start().resume();
		host.run();
		assertTrue(host.service(AudioCacheService.class).isCached("http://127.0.0.1:18938/tone.wav"));
	}
}
