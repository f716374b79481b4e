/*
 * Tests the Audio93813 screen end to end under Robolectric, through the Screen helper and a local
 * Served server that returns a status page for /7.html and 2048 zero bytes for any other path.
 * This screen offers its row actions in an AlertDialog list, so the test's own longPress finds an
 * entry by its title and then runs the host. Track-info lookups are held in trackInfoTask, and the
 * tests wait for it to clear before reading the result dialog. Tests that cache files or write
 * sound settings mark external storage as mounted themselves.
 */
package com.callevio.grpkhtinbf;

import static com.callevio.grpkhtinbf.Screen.await;
import static com.callevio.grpkhtinbf.Screen.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio93813's jobs, driven as a user does: the launcher, its list, its controls and its menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio93813Test {

	private final Screen<Audio93813> screen = new Screen<>(Audio93813.class);
	private Served served;

	/** Serves the stream server's status page and the downloadable tone. */
	@Before
	public void serve() throws Exception {
		// Any path other than the status page, tone.wav included, gets 2048 zero bytes, which the
		// caching tests download.
		served = new Served(path -> path.equals("/7.html") ? "<html><body>4,1,9,100,20,128,Live song</body></html>".getBytes(UTF_8) : new byte[2048]);
		screen.open();
	}

	@After
	public void stop() {
		served.close();
	}

	/** Long-presses the row and picks the entry with the given title from the menu dialog the screen shows. */
	private void longPress(int index, String entry) {
		// The long click must show the row's menu as an AlertDialog. The entry is matched by its
		// displayed text and clicked by its position.
		screen.row(index).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItemAtPosition(i).toString().equals(entry)) {
				items.performItemClick(items.getChildAt(i), i, i);
				// The host runs so the entry's effects are in place before the caller asserts on
				// them.
				screen.host.run();
				return;
			}
		}
		// Reached only when no entry has this title, so the test fails with the missing title
		// named.
		throw new AssertionError("no entry " + entry);
	}

	/** Waits for the track-info lookup to end, then gives the dialog that shows its result. */
	private View infoDialog() throws InterruptedException {
		// The lookup is over once trackInfoTask is null. The host then runs so the result dialog
		// is shown before its decor view is returned.
		await(() -> screen.activity.trackInfoTask == null);
		screen.host.run();
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void opensFromTheLauncherAndListsItsTracks() {
		assertEquals("Playlist 93813", screen.activity.getTitle().toString());
		// There are three rows, with the downloadable tone at row 1 and the live stream at row 2.
		assertEquals(3, ((RecyclerView) screen.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Tone download", text(screen.row(1), R.id.row_title));
		assertEquals("Live stream", text(screen.row(2), R.id.row_title));
	}

	@Test
	public void aRowTapPlaysAndTheControlsPauseSkipSeekAndStop() {
		screen.tap(0);
		assertTrue(screen.service().isPlaying());
		assertEquals("Tone", screen.shown(R.id.track_title));
		// Row 0 is five seconds long, so the total time reads 0:05.
		assertEquals("0:05", screen.shown(R.id.time_total));
		assertEquals("Playing", text(screen.row(0), R.id.row_state));

		screen.click(R.id.pause);
		assertTrue(screen.service().isPaused());
		screen.click(R.id.play);
		assertTrue(screen.service().isPlaying());
		screen.click(R.id.next);
		// Next moves to row 1, the downloadable tone.
		assertEquals("Tone download", screen.service().getNowPlayingText());
		screen.click(R.id.prev);
		assertEquals("Tone", screen.service().getNowPlayingText());

		screen.seek(2000);
		assertEquals(2000, screen.service().getCurrentPosition());
		assertEquals("0:02", screen.shown(R.id.time_current));

		screen.menu(R.id.stop);
		assertTrue(screen.service().isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
		screen.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", screen.preference("PLAYLIST_MODE"));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", screen.preference("PLAYLIST_MODE"));

		screen.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", screen.preference("REPEAT_MODE"));
		screen.menu(R.id.repeat_mode_all);
		screen.tap(0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service().getRepeatMode());
	}

	@Test
	public void theMenuHasNoRefreshGoesToTheCurrentTrackAndShares() {
		// This screen has no refresh entry, so findItem returns null.
		assertNull(shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh));
		screen.menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		screen.tap(1);
		screen.menu(R.id.share);
		// The shared text is the row's title followed by its served URL.
		assertEquals("Listening to Tone download http://127.0.0.1:18938/tone.wav", screen.shared());
	}

	@Test
	public void trackInfoShowsAStreamsStatusPage() throws Exception {
		longPress(2, "Track info");
		View info = infoDialog();
		// The title view must hold the row's title and the song name from the status page, with
		// only whitespace between them.
		assertTrue(text(info, R.id.title_text).matches("(?s)Live stream\\s+Live song"));
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Server is online"));
	}

	@Test
	public void trackInfoShowsAFilesTextsAndPausesIt() throws Exception {
		// Playing row 0 first lets the test show that opening its track info pauses playback.
		screen.tap(0);
		longPress(0, "Track info");
		View info = infoDialog();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("A second of tone, shipped with the app", text(info, R.id.description_text));
		// A file has no status page, so that section is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertTrue(screen.service().isPaused());
	}

	@Test
	public void aStreamWhosePageFailedIsNotAskedAgain() throws Exception {
		// With the page answering 404, the first lookup shows the row's title alone. The second
		// lookup starts no task and makes no new request, yet its dialog is still shown.
		served.pageStatus = 404;
		longPress(2, "Track info");
		assertEquals("Live stream", text(infoDialog(), R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();
		longPress(2, "Track info");
		assertNull(screen.activity.trackInfoTask);
		assertEquals(1, served.pageRequests);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void setAsSetsTheToneAndRefusesALiveStream() {
		// With storage mounted and the permission granted, the notification sound is written at
		// once, with no prompt.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(screen.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as notification sound");
		assertTrue(Settings.System.getString(screen.activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);
		// Row 2 is a live stream, so it is refused with a toast.
		longPress(2, "Set as alarm sound");
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theRowMenuSharesATrack() {
		longPress(0, "Share");
		// Row 0 is the shipped tone, and its shared text carries no URL.
		assertEquals("Listening to Tone", screen.shared());
	}

	@Test
	public void longPressPlaysPausesStopsAndCachesARow() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AudioCacheService cache = screen.host.service(AudioCacheService.class);
		String uri = "http://127.0.0.1:18938/tone.wav";
		longPress(1, "Play");
		assertTrue(screen.service().isPlaying());
		longPress(1, "Pause");
		assertTrue(screen.service().isPaused());
		longPress(1, "Resume");
		assertTrue(screen.service().isPlaying());
		longPress(1, "Stop");
		assertTrue(screen.service().isStopped());

		// "Cache and play" must store and start row 1. The stored position of 3000 is then reset
		// to 0 by playing from the start.
		longPress(1, "Cache and play");
		assertTrue(cache.isCached(uri));
		assertTrue(screen.service().isPlaying());
		cache.setPosition(uri, 3000);
		longPress(1, "Play from the start");
		assertEquals(0, cache.getItem(uri).position);
		longPress(1, "Delete cached file");
		// Here the removal has already happened when the long press returns, so no wait is needed.
		assertFalse(cache.isCached(uri));
	}

	@Test
	public void aCachedTrackIsStillCachedWhenTheScreenComesBack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		longPress(1, "Add to cache");
		// Cycling the activity through pause, stop, restart, start and resume, then running the
		// host, must leave the cached entry in place.
		screen.controller.pause().stop().restart().start().resume();
		screen.host.run();
		assertTrue(screen.host.service(AudioCacheService.class).isCached("http://127.0.0.1:18938/tone.wav"));
	}
}
