/*
 * Tests the Audio93815 screen end to end under Robolectric against a Served server. The server's
 * .m3u names a five-second Tone and a stream called Radio, and every other path returns a status
 * page. The AudioService is taken from the Screen before the screen opens and is held in a field,
 * so each test reads that one instance throughout. Row actions are picked by numeric menu entry
 * through Screen.longPress, and each one is checked by the state asserted after it. Track-info
 * dialogs are managed dialogs with id 2, read once the activity sets showingTrackInfo.
 */
package com.callevio.grpkhtinbf;

import static com.callevio.grpkhtinbf.Screen.await;
import static com.callevio.grpkhtinbf.Screen.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio93815 screen's jobs through its own views and menus, its playlist file served at 127.0.0.1:18938. */
@RunWith(RobolectricTestRunner.class)
public class Audio93815Test {

	private static final String TONE = "http://127.0.0.1:18938/tone.wav";

	private final Screen<Audio93815> screen = new Screen<>(Audio93815.class);
	private Served served;
	private AudioService service;

	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every path other than the .m3u, tone.wav included, gets the status page, which the
		// track-info test reads for the Radio row.
		served = new Served(path -> (path.endsWith(".m3u") ? "#EXTINF:5,Tone\ntone.wav\n#EXTINF:-1,Radio\nradio\n"
				: "<html><body>3,1,9,100,7,128,Jazz Hour</body></html>").getBytes(UTF_8));
		service = screen.service();
		screen.open();
	}

	@After
	public void close() {
		served.close();
	}

	/** The track-info dialog once shown; it is removed, as Robolectric prepares a managed dialog only when it creates it. */
	private View trackInfo(int row) throws InterruptedException {
		// Clearing the flag first means the wait below can end only for this lookup, not for an
		// earlier one.
		screen.activity.showingTrackInfo = false;
		screen.activity.removeDialog(2);
		screen.longPress(row, 6);
		await(() -> screen.activity.showingTrackInfo);
		// The dialog is read by id 2 from the activity's managed dialogs, not taken as the latest
		// dialog.
		return shadowOf(screen.activity).getDialogById(2).getWindow().getDecorView();
	}

	@Test
	public void opensWithThePlaylistFileExpandedIntoRows() {
		assertEquals("Playlist 93815", screen.activity.getTitle().toString());
		RecyclerView list = screen.list();
		// The child count, not the adapter count, is checked, so all three rows must be laid out.
		assertEquals(3, list.getChildCount());
		assertEquals("Tone", text(list.getChildAt(0), R.id.row_title));
		assertEquals("Radio", text(list.getChildAt(1), R.id.row_title));
		assertEquals("Live stream", text(list.getChildAt(2), R.id.row_title));
	}

	@Test
	public void playsSeeksSkipsPausesAndStops() {
		screen.click(R.id.play);
		assertTrue(service.isPlaying());
		// The play button is hidden while playing and shown again once paused.
		assertEquals(View.GONE, screen.activity.findViewById(R.id.play).getVisibility());
		screen.seek(2000);
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", screen.shown(R.id.time_current));
		// Next moves from Tone to Radio, the next row in order.
		screen.click(R.id.next);
		assertEquals("Radio", service.getCurrentItem().title);
		screen.click(R.id.prev);
		assertEquals("Tone", service.getCurrentItem().title);
		screen.click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());
		screen.menu(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatIndicatorsSwitchTheModes() {
		screen.click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		screen.click(R.id.indicator_shuffle);
		assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlayMode());
		// Three clicks on repeat go from ONE_TRACK through all songs and back to OFF.
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		screen.click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void optionsMenuSharesSetsModesAndRefreshes() {
		screen.menu(R.id.share);
		// With nothing played yet, sharing uses row 0, Tone, and its URL.
		assertEquals("Listening to Tone " + TONE, screen.shared());
		screen.menu(R.id.goto_current_track);
		assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
		screen.menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlayMode());
		screen.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// Refresh starts the playlist manager's EXPAND service, which takes effect only when the
		// host runs. After that the list still has three rows.
		shadowOf(screen.activity).clickMenuItem(R.id.refresh);
		assertEquals("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.EXPAND",
				shadowOf(screen.host.app).peekNextStartedService().getAction());
		screen.host.run();
		assertEquals(3, screen.list().getChildCount());
	}

	@Test
	public void tappingARowPlaysItsTrack() {
		// Row 2 is the live stream listed after the two served entries.
		screen.tap(2);
		assertEquals("Live stream", service.getCurrentItem().title);
		assertEquals("Playing", text(screen.row(2), R.id.row_state));
	}

	@Test
	public void showsTrackInfoFromTheStatusPageOrTheTags() throws Exception {
		View info = trackInfo(1);
		// Radio's title joins the row's title and the page's song with a blank line, and the
		// status section ends with the bitrate.
		assertEquals("Radio\n\nJazz Hour", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

		// The file row's tags come from the retriever shadow, keyed by its URI, and a file shows
		// no status text.
		ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		info = trackInfo(0);
		assertEquals("Ann", text(info, R.id.artist_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void aStatusPageThatFailedIsNotAskedForAgain() throws Exception {
		// With the page failing, two lookups make only one page request, and the dialog falls back
		// to the row's title and description.
		served.pageStatus = 404;
		trackInfo(2);
		View info = trackInfo(2);
		assertEquals(1, served.pageRequests);
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void setsATrackAsAlarmSoundButNotALiveStream() {
		shadowOf(screen.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Radio is a live stream, so setting it as the alarm sound is refused with a toast.
		screen.longPress(1, 3);
		assertEquals("A live stream cannot be set as alarm sound.", ShadowToast.getTextOfLatestToast());
		// For the file row, the entry starts the ringtone-setting service, whose intent carries
		// the item and the alarm type.
		screen.pick(screen.entry(0, 3));
		Intent set = shadowOf(screen.host.app).peekNextStartedService();
		assertEquals("Tone", ((AudioItem) set.getParcelableExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_TYPE", 0));
	}

	@Test
	public void sharesARow() {
		screen.longPress(1, 4);
		// Radio's shared URL is its relative .m3u entry resolved against the server.
		assertEquals("Listening to Radio http://127.0.0.1:18938/radio", screen.shared());
	}

	@Test
	public void longPressPlaysPausesRestartsStopsAndCaches() throws Exception {
		AudioCacheService cache = screen.host.service(AudioCacheService.class);
		screen.longPress(0, 14);
		assertTrue(service.isPlaying());
		screen.longPress(0, 16);
		assertTrue(service.isPaused());
		screen.longPress(0, 15);
		// After the seek to 3000 ms, idling the main looper runs the work it posts. Playing from
		// the start must then bring the position back under a second.
		service.seekTo(3000);
		shadowOf(Looper.getMainLooper()).idle();
		screen.longPress(0, 18);
		assertTrue(service.getCurrentPosition() < 1000);
		screen.longPress(0, 17);
		assertTrue(service.isStopped());
		screen.longPress(0, 12);
		assertTrue(cache.isCached(TONE));
		screen.longPress(0, 19);
		// The removal is awaited, because the cache may still hold the URI when the long press
		// returns.
		await(() -> !cache.isCached(TONE));
		screen.longPress(0, 11);
		assertTrue(cache.isCached(TONE));
		assertTrue(service.isPlaying());
		// A DOWNLOADED broadcast replaces the result, while any other broadcast keeps the previous
		// value, so the last DOWNLOADED broadcast must carry AUTOPLAY as true.
		boolean autoplay = false;
		for (Intent sent : shadowOf(screen.host.app).getBroadcastIntents()) {
			autoplay = sent.getAction().endsWith("AudioCache.broadcast.DOWNLOADED") ? sent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false) : autoplay;
		}
		assertTrue(autoplay);
	}
}
