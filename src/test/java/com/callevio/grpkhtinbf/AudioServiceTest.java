/*
 * Tests drive the playback service through onStartCommand with a track-index extra, and read the
 * results from STATE_CHANGED and ERROR broadcasts and from the shadow of the newest MediaPlayer.
 * Host creates and binds both services and gives every source a length of 5000 ms, so idling the
 * looper for 5 seconds plays a track to its end. The playlist is built from the Audio93813
 * resource arrays. The tests expect index 0 to be "Tone", index 1 the downloadable track at
 * DOWNLOAD, and index 2 a live stream.
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service's jobs through its own intents and binding; the media-player shadow plays. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * This must equal the uri of playlist item 1, so that cacheFile marks that track as cached.
	 */
	private static final String DOWNLOAD = "http://127.0.0.1:18938/tone.wav";

	private final Host host = new Host();
	/**
	 * Host's constructor has already created both services, so these fields get the same bound
	 * instances.
	 */
	private final AudioService service = host.service(AudioService.class);
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	private final List<String> states = new ArrayList<>();
	private final List<String> messages = new ArrayList<>();
	private MediaPlayer player;
	private Playlist playlist;

	@Before
	public void setUp() {
		// This delivers any intents that were started while the services were being created.
		host.run();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra("com.callevio.grpkhtinbf.extra.STATE");
				(state != null ? states : messages).add(state != null ? state : intent.getStringExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE"));
			}
		}, new IntentFilter("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED") {{ addAction("com.callevio.grpkhtinbf.broadcast.ERROR"); }});
		// The listener keeps the most recently created MediaPlayer, so tests can read the data
		// source it was given.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		playlist = new Playlist.Builder(host.app).fromResources(host.app, R.array.Audio93813_track_files,
				R.array.Audio93813_track_titles, R.array.Audio93813_track_descriptions, R.array.Audio93813_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// Actions that need no track are sent with index -1.
		service.onStartCommand(new Intent(action).putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", index), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playToEnd() {
		// 5000 ms matches the length Host gives every source, so the player reaches completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
	}

	private File cacheFile(String uri) throws IOException {
		// An empty file at the cache's own path, marked completed, is enough for the service to
		// play the local copy.
		File file = new File(cache.createPath(uri));
		file.getParentFile().mkdirs();
		file.createNewFile();
		cache.setPath(uri, file.getPath());
		cache.setCompleted(uri, true);
		return file;
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing]", states.toString());
		assertEquals("Tone", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());
		assertEquals(playlist, service.getPlaylist());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing, Paused, Playing]", states.toString());

		service.seekTo(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1200, service.getCurrentPosition());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.isTrackLoaded());
		// After stop, no track is loaded and the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void playsTheCachedCopyOfAFileAndALiveStream() throws IOException {
		File cached = cacheFile(DOWNLOAD);
		send(service.getPlayAction(), 1);
		assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(player).getDataSource());

		send(service.getPlayAction(), 2);
		assertEquals(DataSource.toDataSource("http://127.0.0.1:18938/stream"), shadowOf(player).getDataSource());
		assertTrue(service.isStreaming());
	}

	@Test
	public void previousAndNextMoveThroughThePlaylist() {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Tone download", service.getCurrentItem().title);
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void theEndOfATrackGoesOnByRepeatAndPlayMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// With ONE_TRACK, the end of track 2 plays track 2 again.
		send(service.getPlayAction(), 2);
		playToEnd();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS, the end of the last index wraps around to index 0.
		playToEnd();
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat OFF, playback stops at the end of track 2 and the index stays at 2.
		send(service.getPlayAction(), 2);
		playToEnd();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isStopped());

		playlist.playMode = Playlist.PlayMode.SHUFFLE;
		playlist.shuffle();
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// In shuffle with ALL_TRACKS, three track ends must land on three distinct indices.
		send(service.getPlayAction(), 2);
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			playToEnd();
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(3, played.size());
	}

	@Test
	public void aCachedTrackKeepsItsPositionAndResumesFromIt() throws IOException {
		cacheFile(DOWNLOAD);
		send(service.getPlayAction(), 1);
		service.seekTo(2000);
		shadowOf(Looper.getMainLooper()).idle();
		send(service.getStopAction(), -1);
		// Stopping writes the playback position into the cache item.
		assertEquals(2000, cache.getItem(DOWNLOAD).position);

		// With a resume requested, playing the cached track again starts at the stored 2000 ms.
		service.setResumeRequested(true);
		send(service.getPlayAction(), 1);
		assertEquals(2000, service.getCurrentPosition());
	}

	@Test
	public void aTrackThatCannotBeOpenedIsAnError() {
		// The registered exception makes the player fail on this source. The test expects the
		// message as an ERROR broadcast and the service to end up stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(DOWNLOAD), new IOException("unreachable"));
		send(service.getPlayAction(), 1);
		assertEquals("[unreachable]", messages.toString());
		assertTrue(service.isStopped());
	}
}
