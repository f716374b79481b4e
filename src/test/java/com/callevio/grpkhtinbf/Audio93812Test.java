package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.Manifest;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio93812's jobs, driven as a user does: the launcher, its list, its controls and its menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio93812Test {

	private final Host host = new Host();
	private HttpServer server;
	private int statusPage = 200;
	private ActivityController<Audio93812> controller;
	private Audio93812 screen;

	/** Serves the playlist file the screen's arrays name, listing a file and a live stream. */
	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18938), 0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.endsWith(".m3u") ? "#EXTINF:5,Served tone\ntone.wav\n#EXTINF:-1,Served stream\nstream\n"
					: path.equals("/7.html") ? "<html><body>3,1,9,100,2,128,Song A</body></html>" : "RIFF audio").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".wav") ? "audio/wav" : "text/html");
			exchange.sendResponseHeaders(statusPage == 200 || !path.equals("/7.html") ? 200 : statusPage, body.length);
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

	/** Long-presses the row and picks the context-menu entry with this title. */
	private void longPress(int index, String entry) {
		screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(entry)) {
				screen.onContextItemSelected(menu.getItem(i));
				host.run();
				return;
			}
		}
		throw new AssertionError("no entry " + entry + " for row " + index);
	}

	/** Waits for a background task's result to reach the main thread. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits for the lookup, then reads the info dialog. */
	private String dialogText(int id) throws InterruptedException {
		await(() -> screen.gettingTrackInfo == null);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void confirm() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void writeSettings(int mode) {
		shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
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

	@Test
	public void trackInfoOfALiveStreamAFileNoInfoAndAFailure() throws Exception {
		longPress(2, "Track info");
		assertTrue(dialogText(R.id.title_text).endsWith("Song A"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

		String file = "http://127.0.0.1:18938/tone.wav";
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		longPress(1, "Track info");
		assertEquals("Artist", dialogText(R.id.artist_text));

		statusPage = 404;
		longPress(2, "Track info");
		dialogText(R.id.title_text);
		longPress(2, "Track info");
		assertEquals("Served stream", dialogText(R.id.title_text));

		ReflectionHelpers.<Playlist>getField(screen, "playlist").assetFolder = "missing";
		longPress(0, "Track info");
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsATrackAsRingtoneThroughWriteSettingsAndTheStoragePermission() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(0, "Set as ringtone");
		confirm();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(null, shadowOf(host.app).peekNextStartedService());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		longPress(0, "Set as alarm sound");
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(null, shadowOf(host.app).peekNextStartedService());

		shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		longPress(0, "Set as notification sound");
		confirm();
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as ringtone");
		assertTrue(Settings.System.getString(screen.getContentResolver(), Settings.System.RINGTONE) != null);
	}

	@Test
	public void longPressSharesPlaysAndCachesOneTrack() throws InterruptedException {
		longPress(1, "Share");
		assertEquals("Listening to Served tone http://127.0.0.1:18938/tone.wav", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		longPress(1, "Add to cache");
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = "http://127.0.0.1:18938/tone.wav";
		assertTrue(cache.isCached(uri));
		longPress(1, "Delete cached file");
		await(() -> !cache.isCached(uri));
		longPress(1, "Cache and play");
		assertTrue(cache.isCached(uri));
		longPress(1, "Remove from cache");

		longPress(1, "Play");
		assertTrue(service().isPlaying());
		longPress(1, "Pause");
		assertTrue(service().isPaused());
		longPress(1, "Resume");
		assertTrue(service().isPlaying());
		service().seekTo(3000);
		longPress(1, "Play from the start");
		assertTrue(service().getCurrentPosition() < 1000);
		longPress(1, "Stop");
		assertTrue(service().isStopped());
	}
}
