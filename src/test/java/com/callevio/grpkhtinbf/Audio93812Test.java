/*
 * Tests the Audio93812 playlist screen end to end under Robolectric. It drives the screen through
 * the Screen helper against a local Served HTTP server, which answers every request from one
 * path-to-bytes function. Each test opens the screen only after the server is up, so the playlist
 * is fetched and expanded while the screen opens, and the server is closed after each test.
 * Track-info and sound-setting checks go through the row context menu, whose managed dialog must
 * be removed before each long press. Write-settings access and storage permission are set through
 * Robolectric shadows so each branch of the sound-setting flow can be reached.
 */
package com.callevio.grpkhtinbf;

import static com.callevio.grpkhtinbf.Screen.await;
import static com.callevio.grpkhtinbf.Screen.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Audio93812's jobs, driven as a user does: the launcher, its list, its controls and its menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio93812Test {

	private final Screen<Audio93812> screen = new Screen<>(Audio93812.class);
	private Served served;

	/** Serves the playlist file the screen's arrays name, listing a file and a live stream. */
	@Before
	public void serve() throws Exception {
		// External storage must report mounted before the screen opens, because the caching and
		// sound-setting steps in the tests below rely on it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// There are three kinds of reply: the .m3u lists a five-second tone and a stream of length
		// -1, /7.html is the stream's status page, and any other path, such as the relative
		// tone.wav, gets a short body.
		served = new Served(path -> (path.endsWith(".m3u") ? "#EXTINF:5,Served tone\ntone.wav\n#EXTINF:-1,Served stream\nstream\n"
				: path.equals("/7.html") ? "<html><body>3,1,9,100,2,128,Song A</body></html>" : "RIFF audio").getBytes(UTF_8));
		// The screen is opened only once the server is listening, because opening fetches and
		// expands the served playlist.
		screen.open();
	}

	@After
	public void stop() {
		served.close();
	}

	/** Long-presses the row and picks the context-menu entry with this title. */
	private void longPress(int index, String entry) {
		screen.activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
		screen.longPress(index, entry);
	}

	/** Waits for the lookup, then reads the info dialog. */
	private String dialogText(int id) throws InterruptedException {
		// The wait ends once gettingTrackInfo is null, that is, once the lookup is over. Idling
		// the main looper then lets the dialog it posts be shown before its text view is read.
		await(() -> screen.activity.gettingTrackInfo == null);
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private void confirm() {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void writeSettings(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package. MODE_ERRORED leads to the
		// branch that opens the system settings page, and MODE_ALLOWED skips that branch.
		shadowOf(screen.activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.activity.getPackageName(), mode);
	}

	@Test
	public void opensFromTheLauncherAndListsItsExpandedThenSavedPlaylist() {
		// The launcher's first matching entry must be this activity.
		assertEquals(Audio93812.class.getName(), screen.launcher().get(0));
		assertEquals("Playlist 93812", screen.activity.getTitle().toString());
		// There are three rows: row 0, which the app ships, and the two entries the served .m3u
		// expands into.
		assertEquals(3, ((RecyclerView) screen.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Served tone", text(screen.row(1), R.id.row_title));
		assertEquals(PlaylistStatus.SAVED, Audio93812_PlaylistManager.getStatus(screen.activity));
		assertTrue(new File(screen.activity.getFilesDir(), "Audio93812_playlist.json").exists());

		// With the server closed, the reopened screen can only get the served entries from the
		// saved playlist file checked above.
		served.close();
		screen.controller.pause().stop().destroy();
		screen.open();
		assertEquals("Served stream", text(screen.row(2), R.id.row_title));
	}

	@Test
	public void aRowTapPlaysAndTheControlsPauseSkipSeekAndStop() {
		// Row 0 is five seconds long, so the total time reads 0:05.
		screen.tap(0);
		assertTrue(screen.service().isPlaying());
		assertEquals("Tone", screen.shown(R.id.track_title));
		assertEquals("0:05", screen.shown(R.id.time_total));
		assertEquals("Playing", text(screen.row(0), R.id.row_state));

		screen.click(R.id.pause);
		assertTrue(screen.service().isPaused());
		screen.click(R.id.play);
		assertTrue(screen.service().isPlaying());
		// Next and previous move between rows 0 and 1 of the same list.
		screen.click(R.id.next);
		assertEquals("Served tone", screen.service().getNowPlayingText());
		screen.click(R.id.prev);
		assertEquals("Tone", screen.service().getNowPlayingText());

		// A seek to 2000 ms must show as 0:02 in the current-time view.
		screen.seek(2000);
		assertEquals(2000, screen.service().getCurrentPosition());
		assertEquals("0:02", screen.shown(R.id.time_current));

		screen.menu(R.id.stop);
		assertTrue(screen.service().isStopped());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
		// The indicator buttons and the menu both store their choice, under the PLAYLIST_MODE and
		// REPEAT_MODE preferences.
		screen.click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", screen.preference("PLAYLIST_MODE"));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		screen.menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", screen.preference("PLAYLIST_MODE"));

		screen.click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", screen.preference("REPEAT_MODE"));
		screen.menu(R.id.repeat_mode_all);
		// Playing a row lets the repeat mode chosen from the menu be read back from the service.
		screen.tap(0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service().getRepeatMode());

		// Tearing the activity down and reopening it shows the repeat mode kept in the playlist
		// that the new screen loads.
		screen.controller.pause().stop().destroy();
		screen.open();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service().getPlaylist().repeatMode);
	}

	@Test
	public void theMenuRefreshesGoesToTheCurrentTrackAndShares() {
		// Refresh fetches the playlist again, and it must still end SAVED with the same three
		// rows.
		screen.menu(R.id.refresh);
		assertEquals(PlaylistStatus.SAVED, Audio93812_PlaylistManager.getStatus(screen.activity));
		assertEquals(3, ((RecyclerView) screen.activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

		screen.menu(R.id.goto_current_track);
		// No row has been played yet, so going to the current track only shows a toast.
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());

		screen.tap(1);
		screen.menu(R.id.share);
		// The shared text is the row's title followed by its URL, which is the .m3u's relative
		// tone.wav resolved against the server's address.
		assertEquals("Listening to Served tone http://127.0.0.1:18938/tone.wav", screen.shared());
	}

	@Test
	public void trackInfoOfALiveStreamAFileNoInfoAndAFailure() throws Exception {
		// Row 2 is the stream, so its info comes from the served status page. The assertions below
		// expect the 3 and the 2 from that page to appear as listeners and unique listeners.
		longPress(2, "Track info");
		assertTrue(dialogText(R.id.title_text).endsWith("Song A"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

		String file = "http://127.0.0.1:18938/tone.wav";
		// The retriever shadow answers by exact URI, so the file row's info shows the artist given
		// here.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		longPress(1, "Track info");
		assertEquals("Artist", dialogText(R.id.artist_text));

		// While the status page fails, the first lookup still shows a dialog. The second lookup
		// must fall back to the row's own title.
		served.pageStatus = 404;
		longPress(2, "Track info");
		dialogText(R.id.title_text);
		longPress(2, "Track info");
		assertEquals("Served stream", dialogText(R.id.title_text));

		// Pointing the playlist at an asset folder that does not exist makes the lookup for the
		// asset row fail, and a toast appears instead of a dialog.
		ReflectionHelpers.<Playlist>getField(screen.activity, "playlist").assetFolder = "missing";
		longPress(0, "Track info");
		assertEquals("Unable to get track info.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsATrackAsRingtoneThroughWriteSettingsAndTheStoragePermission() {
		// Without write-settings access, picking a sound asks for confirmation and then opens the
		// system page. Coming back from that page with result 0 must not start any service.
		writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(0, "Set as ringtone");
		confirm();
		Intent settings = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(screen.activity).receiveResult(settings, 0, null);
		assertEquals(null, shadowOf(screen.host.app).peekNextStartedService());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		longPress(0, "Set as alarm sound");
		// With write access, the storage permission is asked for next, and denying it through
		// request code 3 starts no service.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen.activity).getLastRequestedPermission().requestedPermissions[0]);
		screen.activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(null, shadowOf(screen.host.app).peekNextStartedService());

		// Once a rationale is due, a confirm dialog comes first, and the permission request then
		// goes out with code 2.
		shadowOf(screen.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		longPress(0, "Set as notification sound");
		confirm();
		assertEquals(2, shadowOf(screen.activity).getLastRequestedPermission().requestCode);

		// With both rights granted, setting the ringtone writes Settings.System.RINGTONE.
		shadowOf(screen.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(0, "Set as ringtone");
		assertTrue(Settings.System.getString(screen.activity.getContentResolver(), Settings.System.RINGTONE) != null);
	}

	@Test
	public void longPressSharesPlaysAndCachesOneTrack() throws InterruptedException {
		longPress(1, "Share");
		assertEquals("Listening to Served tone http://127.0.0.1:18938/tone.wav", screen.shared());

		longPress(1, "Play");
		assertTrue(screen.service().isPlaying());
		longPress(1, "Pause");
		assertTrue(screen.service().isPaused());
		longPress(1, "Resume");
		assertTrue(screen.service().isPlaying());
		// Seeking to 3000 ms first means "Play from the start" must visibly move the position back
		// near zero.
		screen.service().seekTo(3000);
		longPress(1, "Play from the start");
		assertTrue(screen.service().getCurrentPosition() < 1000);
		longPress(1, "Stop");
		assertTrue(screen.service().isStopped());

		longPress(1, "Add to cache");
		AudioCacheService cache = screen.host.service(AudioCacheService.class);
		String uri = "http://127.0.0.1:18938/tone.wav";
		assertTrue(cache.isCached(uri));
		longPress(1, "Delete cached file");
		// The removal is awaited rather than checked at once, because the cache may still list the
		// URI when the long press returns.
		await(() -> !cache.isCached(uri));
		// "Cache and play" must both store the track and start it.
		longPress(1, "Cache and play");
		assertTrue(cache.isCached(uri));
		assertTrue(screen.service().isPlaying());
		longPress(1, "Remove from cache");
	}
}
