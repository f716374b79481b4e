package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Audio93812's jobs, driven as a user does: the launcher, its list, its controls and its menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio93812Test {

	private final Host host = new Host();
	private HttpServer server;
	private ActivityController<Audio93812> controller;
	private Audio93812 screen;

	/** Serves the playlist file the screen's arrays name, listing a file and a live stream. */
	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
		server.createContext("/", exchange -> {
			byte[] body = "#EXTINF:5,Served tone\ntone.wav\n#EXTINF:-1,Served stream\nstream\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		open();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void open() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		String name = host.app.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
		assertEquals(Audio93812.class.getName(), name);
		controller = Robolectric.buildActivity(Audio93812.class).setup();
		screen = controller.get();
		host.run();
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

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		host.run();
	}

	private String preference(String key) {
		return screen.getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedThenSavedPlaylist() {
		assertEquals("Playlist 93812", screen.getTitle().toString());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Served tone", text(row(1), R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Audio93812_PlaylistManager.getStatus(screen));
		assertTrue(new File(screen.getFilesDir(), "Audio93812_playlist.json").exists());

		server.stop(0);
		controller.pause().stop().destroy();
		open();
		assertEquals("Served stream", text(row(2), R.id.row_title));
	}

	@Test
	public void aRowTapPlaysAndTheControlsPauseSkipSeekAndStop() {
		row(0).performClick();
		host.run();
		assertTrue(service().isPlaying());
		assertEquals("Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:05", text(screen.getWindow().getDecorView(), R.id.time_total));
		assertEquals("Playing", text(row(0), R.id.row_state));

		click(R.id.pause);
		assertTrue(service().isPaused());
		click(R.id.play);
		assertTrue(service().isPlaying());
		click(R.id.next);
		assertEquals("Served tone", service().getNowPlayingText());
		click(R.id.prev);
		assertEquals("Tone", service().getNowPlayingText());

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.run();
		assertEquals(2000, service().getCurrentPosition());
		assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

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

		controller.pause().stop().destroy();
		open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
	}

	@Test
	public void theMenuRefreshesGoesToTheCurrentTrackAndShares() {
		menu(R.id.refresh);
		assertEquals(PlaylistStatus.SAVED, Audio93812_PlaylistManager.getStatus(screen));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		row(1).performClick();
		host.run();
		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Served tone http://127.0.0.1:18938/tone.wav", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
