package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/** Each job of the Audio93816 screen, through its views and menus, with the services run by Host. */
@RunWith(RobolectricTestRunner.class)
public class Audio93816Test {

	private static final String FILE = "http://127.0.0.1:18938/tone.wav";

	private final Host host = new Host();
	private final Audio93816 screen = open();

	private Audio93816 open() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio93816 activity = Robolectric.buildActivity(Audio93816.class).setup().get();
		host.run();
		return activity;
	}

	private AudioService player() {
		return host.service(AudioService.class);
	}

	private View row(int index) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(index);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	/** Long-presses the row and picks the context-menu entry of the group; false when none is offered. */
	private boolean longPress(int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
				host.run();
				return true;
			}
		}
		return false;
	}

	private String sent() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensAndListsItsTracks() {
		assertEquals("Playlist 93816", screen.getString(R.string.Audio93816_activity_title));
		assertEquals("Tone", text(row(0), R.id.row_title));
		assertEquals("Tone download", text(row(1), R.id.row_title));
	}

	@Test
	public void playPauseAndStop() {
		click(R.id.play);
		assertTrue(player().isPlaying());
		assertEquals("Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(player().isStopped());
	}

	@Test
	public void nextPreviousAndSeek() {
		click(R.id.play);
		click(R.id.next);
		assertEquals("Tone download", player().getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone", player().getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
		host.run();
		assertEquals(3000, player().getCurrentPosition());
		assertEquals(TimeFormatter.format(3000), text(screen.getWindow().getDecorView(), R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchAndTell() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.play);
		assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
	}

	@Test
	public void optionsMenuItems() {
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Tone"), sent());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		row(1).performClick();
		host.run();
		assertEquals(Playlist.PlayMode.SHUFFLE, player().getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Tone download") + " " + FILE, sent());
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertTrue(player().isStopped());
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowTapPlaysThatTrack() {
		row(1).performClick();
		host.run();
		assertTrue(player().isPlaying());
		assertEquals(FILE, player().getCurrentItem().uri);
	}

	/** Waits for the lookup's background task, then gives the track info dialog's view. */
	private View trackInfo() throws InterruptedException {
		for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.title_text).getRootView();
	}

	@Test
	public void trackInfoShowsTheFileTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertTrue(longPress(1, 6));
		View info = trackInfo();
		assertEquals("Tone download", text(info, R.id.title_text));
		assertEquals("Artist", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("The same tone, downloaded", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAlone() throws Exception {
		ReflectionHelpers.<Playlist>getField(screen, "playlist").assetFolder = "missing";
		assertTrue(longPress(0, 6));
		View info = trackInfo();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(null, screen.pendingTrack);
	}

	@Test
	public void setAsAlarmSoundSetsTheTrack() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(longPress(0, 3));
		assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.ALARM_ALERT) != null);
	}

	@Test
	public void shareTrackFromItsRow() {
		assertTrue(longPress(1, 4));
		assertEquals(screen.getString(R.string.listening_to, "Tone download " + FILE), sent());
	}

	@Test
	public void longPressPlaysAndCaches() throws Exception {
		assertTrue(longPress(0, 14));
		assertTrue(player().isPlaying());
		assertTrue(longPress(0, 16));
		assertTrue(player().isPaused());
		assertTrue(longPress(0, 17));
		assertTrue(player().isStopped());
		assertFalse("an asset is not cached", longPress(0, 12));

		HttpServer server = null;
		for (int i = 0; server == null; i++) { // the port the playlist names; another suite may hold it for a while
			try {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
			} catch (BindException e) {
				if (i == 600) throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[1000]);
			}
		});
		server.start();
		AudioCacheService cache = host.service(AudioCacheService.class);
		try {
			assertTrue(longPress(1, 12));
		} finally {
			server.stop(0);
		}
		assertTrue(cache.isCached(FILE));
		cache.setPosition(FILE, 1234);
		assertTrue(longPress(1, 18));
		assertEquals(0, cache.getItem(FILE).position);
		assertTrue(longPress(1, 19));
		for (int i = 0; i < 500 && cache.isCached(FILE); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(cache.isCached(FILE));
	}
}
