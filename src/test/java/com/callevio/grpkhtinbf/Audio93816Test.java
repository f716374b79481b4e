/*
 * Tests the Audio93816 screen end to end under Robolectric through the Screen helper, with its
 * services run by Host. No server runs by default, so steps that need the downloadable row's URL
 * either check only the URL string or open a Served server for that one step. External storage is
 * marked as mounted before every test. Row actions are picked by numeric menu entry through
 * Screen.longPress and checked by the state that follows. Track-info dialogs are read once the
 * activity sets showingTrackInfo.
 */
package com.callevio.grpkhtinbf;

import static com.callevio.grpkhtinbf.Screen.await;
import static com.callevio.grpkhtinbf.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the Audio93816 screen, through its views and menus, with the services run by Host. */
@RunWith(RobolectricTestRunner.class)
public class Audio93816Test {

	private static final String FILE = "http://127.0.0.1:18938/tone.wav";

	private final Screen<Audio93816> screen = new Screen<>(Audio93816.class);

	@Before
	public void open() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen.open();
	}

	@Test
	public void opensAndListsItsTracks() {
		// The title is checked through its string resource rather than read off the activity.
		assertEquals("Playlist 93816", screen.activity.getString(R.string.Audio93816_activity_title));
		assertEquals("Tone", text(screen.row(0), R.id.row_title));
		assertEquals("Tone download", text(screen.row(1), R.id.row_title));
	}

	@Test
	public void playPauseAndStop() {
		screen.click(R.id.play);
		assertTrue(screen.service().isPlaying());
		assertEquals("Tone", screen.shown(R.id.track_title));
		// While playing, the pause button is shown, and after pausing, the play button is.
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());
		screen.click(R.id.pause);
		assertTrue(screen.service().isPaused());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
		screen.menu(R.id.stop);
		assertTrue(screen.service().isStopped());
	}

	@Test
	public void nextPreviousAndSeek() {
		screen.click(R.id.play);
		screen.click(R.id.next);
		assertEquals("Tone download", screen.service().getCurrentItem().title);
		screen.click(R.id.prev);
		assertEquals("Tone", screen.service().getCurrentItem().title);
		screen.seek(3000);
		assertEquals(3000, screen.service().getCurrentPosition());
		// The current-time view must match TimeFormatter's text for the same 3000 ms.
		assertEquals(TimeFormatter.format(3000), screen.shown(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchAndTell() {
		screen.click(R.id.indicator_shuffle);
		assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// The modes chosen on the buttons are read back from the service once play has started.
		screen.click(R.id.play);
		assertEquals(Playlist.PlayMode.SHUFFLE, screen.service().getPlayMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.service().getRepeatMode());
		// From ONE_TRACK, two more clicks bring repeat back to OFF.
		screen.click(R.id.indicator_repeat);
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, screen.service().getRepeatMode());
	}

	@Test
	public void optionsMenuItems() {
		shadowOf(screen.activity).clickMenuItem(R.id.share);
		// Before anything plays, sharing names row 0, Tone, with no URL after it.
		assertEquals(screen.activity.getString(R.string.listening_to, "Tone"), screen.shared());
		shadowOf(screen.activity).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen.activity).clickMenuItem(R.id.repeat_mode_all);
		// Tapping row 1 puts the shuffle and repeat modes chosen from the menu into the service.
		// Sharing then adds the file's URL after the formatted text.
		screen.tap(1);
		assertEquals(Playlist.PlayMode.SHUFFLE, screen.service().getPlayMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service().getRepeatMode());
		shadowOf(screen.activity).clickMenuItem(R.id.share);
		assertEquals(screen.activity.getString(R.string.listening_to, "Tone download") + " " + FILE, screen.shared());
		screen.menu(R.id.stop);
		assertTrue(screen.service().isStopped());
		// After stop there is no current track, so only a toast appears.
		shadowOf(screen.activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowTapPlaysThatTrack() {
		screen.tap(1);
		assertTrue(screen.service().isPlaying());
		assertEquals(FILE, screen.service().getCurrentItem().uri);
	}

	/** Waits for the lookup's background task, then gives the track info dialog's view. */
	private View trackInfo() throws InterruptedException {
		// The wait ends once the activity reports the dialog shown. The latest dialog must then be
		// showing, and its root view holds the info fields.
		await(() -> screen.activity.showingTrackInfo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.title_text).getRootView();
	}

	@Test
	public void trackInfoShowsTheFileTags() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		// Tags are looked up by the file's URI, and with no album tag given, the album view stays
		// hidden.
		ShadowMediaMetadataRetriever.addMetadata(FILE, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		screen.longPress(1, 6);
		View info = trackInfo();
		assertEquals("Tone download", text(info, R.id.title_text));
		assertEquals("Artist", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("The same tone, downloaded", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAlone() throws Exception {
		// An asset folder that does not exist leaves only the title, hides the tag views and keeps
		// no pending track.
		ReflectionHelpers.<Playlist>getField(screen.activity, "playlist").assetFolder = "missing";
		screen.longPress(0, 6);
		View info = trackInfo();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(null, screen.activity.pendingTrack);
	}

	@Test
	public void setAsAlarmSoundSetsTheTrack() {
		shadowOf(screen.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.longPress(0, 3);
		// With storage mounted and the permission granted, the alarm sound is written to
		// Settings.System.ALARM_ALERT.
		assertTrue(Settings.System.getString(screen.activity.getContentResolver(), Settings.System.ALARM_ALERT) != null);
	}

	@Test
	public void shareTrackFromItsRow() {
		screen.longPress(1, 4);
		// Unlike the options menu, the row's share puts the title and the URL together into the
		// single formatted argument.
		assertEquals(screen.activity.getString(R.string.listening_to, "Tone download " + FILE), screen.shared());
	}

	@Test
	public void longPressPlaysAndCaches() throws Exception {
		screen.longPress(0, 14);
		assertTrue(screen.service().isPlaying());
		screen.longPress(0, 16);
		assertTrue(screen.service().isPaused());
		screen.longPress(0, 17);
		assertTrue(screen.service().isStopped());
		assertNull("an asset is not cached", screen.entry(0, 12));

		AudioCacheService cache = screen.host.service(AudioCacheService.class);
		try (Served served = new Served(path -> new byte[1000])) { // the tone the playlist names, served only here
			screen.longPress(1, 12);
		}
		// The server is closed by now, so the file must already be in the cache.
		assertTrue(cache.isCached(FILE));
		// Row 1 must start playing even though no server is running any more.
		screen.longPress(1, 11);
		assertTrue(screen.service().isPlaying());
		cache.setPosition(FILE, 1234);
		// The stored position of 1234 ms must be reset to 0 by entry 18.
		screen.longPress(1, 18);
		assertEquals(0, cache.getItem(FILE).position);
		screen.longPress(1, 19);
		// The removal is awaited, because the cache may still list the file when the long press
		// returns.
		await(() -> !cache.isCached(FILE));
	}
}
