/*
 * Plays a playlist's tracks through one MediaPlayer at a time, driven by start commands (play,
 * pause, stop, previous, next) and by the player's own prepared, completion and error callbacks.
 * play builds a fresh player for each track, picks its data source and prepares it asynchronously;
 * onPrepared starts it, and onCompletion asks the Playlist for the next index. setState copies
 * each new state into the shared Playlist's playerState, broadcasts it, and runs a once-a-second
 * position broadcast only while Playing. A bound AudioCacheService supplies cached file paths and
 * keeps resume positions; it is null until the binding connects, so every use checks it first.
 */
package com.callevio.grpkhtinbf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * The playback service the screens bind to. It plays the track at TRACK_INDEX of the playlist set
 * on it: an asset of the playlist's asset folder, the cached copy of a file, a URL or a live
 * stream. At the end of a track it goes on by the playlist's repeat and play mode. Every change is
 * broadcast. A cached track keeps its position in AudioCacheService when it is paused or stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Preparing is set just before prepareAsync; Playing comes only from onPrepared or from
	 * resuming a Paused track.
	 */
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String PACKAGE = "com.callevio.grpkhtinbf";
	private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
	private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
	private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
	private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
	/**
	 * A missing TRACK_INDEX reads as -1, which onStartCommand treats as track 0 unless it resumes
	 * a paused track.
	 */
	private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";

	/**
	 * Set to 0 by a screen that hands over its playlist.
	 */
	public int playlistChange;

	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and release; position, duration, seek and keepPosition all
	 * check it before touching the player.
	 */
	private boolean prepared;
	/**
	 * When set, onPrepared seeks a cached track to the position kept for it before starting.
	 */
	private boolean resumeRequested;
	private AudioItem currentItem;
	private String nowPlayingText = "";

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Reposts itself every second only while Playing; setState and release remove it, so at most
	 * one tick is pending.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				sendBroadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", getCurrentPosition()));
				handler.postDelayed(this, 1000);
			}
		}
	};

	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Until this runs, play cannot find cached copies and plays the track's uri directly.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		stop();
		// stop runs first so the current position is still kept through the cache service before
		// it is unbound.
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and just returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// Play on the paused current track resumes it; any other index starts that track.
			if (state == PlaybackState.Paused && (index == -1 || playlist == null || index == playlist.getCurrentIndex())) {
				player.start();
				setState(PlaybackState.Playing);
			}
			else {
				// For example, PLAY with no index while Stopped starts track 0; PLAY with index 3
				// while Paused on track 1 starts track 3.
				play(index == -1 ? 0 : index);
			}
		}
		else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				// The paused position is kept now, so a later play with resumeRequested can seek
				// back to it.
				keepPosition();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// If the playlist cannot move past an end, its index stays and the same track is
				// played again from the start.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				// MANUAL moves on even when one track repeats.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	private void play(int index) {
		// The old player is released before the index is checked, so an invalid index also stops
		// whatever was playing.
		release();
		if (playlist == null || !playlist.isValidIndex(index)) {
			setState(PlaybackState.Stopped);
			return;
		}
		// The index is set before the broadcasts so screens reading the playlist on TRACK_CHANGED
		// see the new track.
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		nowPlayingText = currentItem.title != null ? currentItem.title : "";
		sendBroadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
		sendBroadcast(new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.assetFolder;
				// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
				// folder opens "a.mp3" at the assets root.
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (cacheService != null && cacheService.isCached(currentItem.uri)) {
				player.setDataSource(cacheService.getPath(currentItem.uri));
			}
			else {
				player.setDataSource(currentItem.uri);
			}
			// prepared stays false until onPrepared, so seekTo does nothing and position reads
			// give -1 meanwhile.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException e) {
			// A source that cannot be opened ends in Stopped with an ERROR broadcast carrying the
			// exception message.
			fail(e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (resumeRequested && cacheService != null && cacheService.isCached(currentItem.uri)) {
			mp.seekTo(cacheService.getItem(currentItem.uri).position);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Repeat one plays the track again; otherwise the playlist moves on by its play mode, and
	 * playback stops after the last track unless all tracks repeat.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The finished track's kept position goes back to 0, so a later resume starts it from the
		// beginning.
		keepPosition(0);
		release();
		// The index is read before next so the check below can tell whether the playlist moved.
		// For example, sequential with repeat OFF on the last of 3 tracks: step leaves index 2, so
		// playback stops; with ONE_TRACK the index also stays, but repeatMode is not OFF, so the
		// track plays again.
		int index = playlist.getCurrentIndex();
		playlist.next(Playlist.AdvanceReason.END_OF_TRACK);
		if (playlist.repeatMode != Playlist.RepeatMode.OFF || playlist.getCurrentIndex() != index) {
			play(playlist.getCurrentIndex());
		}
		else {
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Playback error " + what);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		sendBroadcast(new Intent(PACKAGE + ".broadcast.ERROR").putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message));
	}

	private void stop() {
		// Without a player nothing happens, so stopping twice broadcasts only once.
		if (player != null) {
			// The position is read before release, while the player still exists.
			keepPosition();
			release();
			setState(PlaybackState.Stopped);
		}
	}

	private void release() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	/**
	 * Only a prepared player has a position to keep.
	 */
	private void keepPosition() {
		if (prepared) {
			keepPosition(player.getCurrentPosition());
		}
	}

	/**
	 * A cached track keeps where it was left, so that play can resume from there.
	 */
	private void keepPosition(int position) {
		// Streams, assets and uncached files keep no position.
		if (currentItem != null && cacheService != null && cacheService.isCached(currentItem.uri)) {
			cacheService.setPosition(currentItem.uri, position);
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// A screen holding the same Playlist sees the state there as well as through the
			// broadcast.
			playlist.playerState = newState;
		}
		sendBroadcast(new Intent(PACKAGE + ".broadcast.STATE_CHANGED").putExtra(PACKAGE + ".extra.STATE", newState.name()).putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0));
		// The earlier schedule is cleared first; only Playing starts a new tick one second later.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			handler.postDelayed(positionUpdater, 1000);
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			// A newly set playlist takes over the current state at once.
			playlist.playerState = state;
		}
	}

	public void setResumeRequested(boolean resumeRequested) {
		this.resumeRequested = resumeRequested;
	}

	public boolean isTrackLoaded() {
		return prepared;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist.PlayMode getPlayMode() {
		// With no playlist this reports SEQUENTIAL, and getRepeatMode reports OFF.
		return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public void seekTo(int position) {
		if (prepared) {
			// The broadcast gives screens the new position at once rather than at the next tick.
			player.seekTo(position);
			sendBroadcast(new Intent(PACKAGE + ".broadcast.POSITION_CHANGED").putExtra(PACKAGE + ".extra.SEEK_POSITION", position));
		}
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isStreaming() {
		// True only while actually playing an item whose source is STREAM.
		return isPlaying() && currentItem != null && currentItem.source.isLiveStream();
	}

	public int getDuration() {
		// -1 means no prepared track.
		return prepared ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}
}
