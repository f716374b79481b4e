package com.callevio.grpkhtinbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, used to load, manage, and save playlists.
 *
 * Intents addressed to this service must have an action of ACTION_LOAD,
 * ACTION_EXPAND, or ACTION_SAVE, and further extras specific to each
 * action. Additionally this service can be cancelled by receiving
 * an Intent whose action is ACTION_CANCEL. See the action documentation,
 * below, for full details.
 */
public class Audio93812_PlaylistManager extends IntentService {

	/**
	 * Each action string must match the action a caller sets on its Intent; onHandleIntent and
	 * onStartCommand compare them with equals.
	 */
	public static final String ACTION_LOAD 
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.CANCEL";

	// The action constants specify the primary action to be taken by
	// this service. No extras are needed to cancel the
	// current action.
	//
	// the ACTION_LOAD extras are
	//
	// FILENAME - The name of the file from which the playlist will be
	// loaded. The entire path is not necessary.
	//
	// MAX_AGE_MILLISECS - OPTIONAL, one day if not given. If > 0, then the
	// file will be treated as stale and ignored if its age exceeds this limit.
	//
	// the ACTION_EXPAND extras are
	//
	// FILES_RES_ID - Resource id for the String array containing the files
	// for all tracks to be expanded.
	//
	// TITLES_RES_ID - Resource id for the String array containing the title
	// metadata for each track in the playlist.
	//
	// DESCRIPTIONS_RES_ID - Resource id for the String array containing the
	// description of each track in the playlist.
	//
	// TRACK_TYPES_RES_ID - Resource id for the String array containing the
	// type of each track in the playlist.
	//
	// SAVE_AFTER_EXPANDING - optional boolean, indicating whether the new
	// playlist should be saved immediately after expanding, using the
	// file name specified by FILENAME. If it is not specified, false is
	// assumed. It is ignored if FILENAME is empty.
	//
	// the ACTION_SAVE extras are
	//
	// FILENAME - The file name in which to save the playlist. The entire
	// path is not needed.
	//
	// Broadcast Actions:
	//
	// PLAYLIST_LOADED - A playlist was successfully loaded.
	//
	// FILENAME - A copy of FILENAME, from the ACTION_LOAD
	// Intent.
	//
	// PLAYLIST_NOT_LOADED - Unable to load a playlist, reasons include
	// the file not being found, old file, or I/O error.
	//
	// FILENAME - A copy of FILENAME, from the ACTION_LOAD
	// Intent.
	//
	// STATUS - the reason the playlist manager could not load the
	// playlist, as the name of a PlaylistStatus value.
	//
	// PLAYLIST_EXPANDED - the current playlist was successfully expanded.
	//
	// PLAYLIST_ID - the id of the expanded playlist.
	//
	// PLAYLIST_SAVED - a playlist was successfully saved to disk.
	//
	// FILENAME - A copy of FILENAME, from the ACTION_SAVE
	// Intent.
	//
	// ERROR - loading, expanding or saving failed or was cancelled.
	//
	// STATUS - the name of the current PlaylistStatus value, along with
	// FILENAME or PLAYLIST_ID where they are known.
	//

	public static final String EXTRA_FILENAME
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID
	= "com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.ERROR";

	/**
	 * Status is kept in this private preferences file so the static queries below can read it with
	 * only a Context, even after this service instance is gone.
	 */
	private static final String PREFS_FILENAME
	= "com.callevio.grpkhtinbf.Audio93812.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	// The most recently loaded or expanded playlist, shared through
	// the static accessors below.
	private static Playlist currentPlaylist = null;

	/**
	 * @return Non-null value if a playlist has been loaded or expanded.
	 *         While the value may be non-null, it could also be stale,
	 *         so callers should examine the return value of getStatus()
	 *         to make sure that the currentPlaylist is valid.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param playlist the playlist to set as the current playlist, null
	 *        is acceptable
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @param context the context within which to run the query.
	 * 
	 * @return whether the Playlist Manager is currently in the
	 *         EXPANDING status
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last value any instance of this service
		// wrote.
		return getStatus(context) == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * @param context the context within which to run the query.
	 * 
	 * @return whether the Playlist Manager is currently either
	 *         loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING) {

			return true;
		}

		return false;
	}

	/**
	 * @param context the context within which to run the query.
	 * 
	 * @return whether the Playlist Manager is currently either
	 *         saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING) {

			return true;
		}

		return false;
	}

	/**
	 * @param context the context within which to run the query.
	 * 
	 * @return the most recently logged status of the Playlist Manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs 
		= context.getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS_PREF)) {
				String statusString = prefs.getString(STATUS_PREF,
						PlaylistStatus.UNKNOWN.name());

				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. setStatus only ever stores name(), so stored values always match.
				status = PlaylistStatus.valueOf(statusString);
			}
		}

		return status;
	}

	/** The playlist loader being used by the manager service. */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/** The playlist builder being used by the manager service. */
	private volatile Playlist.Builder playlistBuilder;

	/**
	 * The current status of the playlist that we're trying to load.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Service to load, expand, and save playlists.
	 */
	public Audio93812_PlaylistManager() {

		super("Audio93812_PlaylistManager");
	}

	/**
	 * @param fileName the file containing the playlist to load
	 * @param maxAgeMillis the maximum age in milliseconds that the playlist
	 *                     cannot be. Values less than 1 indicate that there
	 *                     is no limit.
	 * 
	 * @return the playlist using the corresponding file name in the private
	 *         application space of the running application. null is returned
	 *         if the playlist should not be loaded, or if an error occurred
	 *         while reading in the playlist.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

		Playlist playlist = null;
		long curTime = 0;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null) {
			return null;
		}

		try {

			// The time is taken before the load, so time spent reading the file does not count
			// toward the playlist's age.
			curTime = System.currentTimeMillis();

			playlistLoader.load(this, fileName);

			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

				// The playlist is stale when its timestamp is in the future or older than
				// maxAgeMillis. With the one-day default of 86400000, a playlist written 90000000
				// ms ago is stale.
				if (maxAgeMillis > 0 
						&& ((curTime - playlistLoader.timestamp) < 0 
								|| (curTime - playlistLoader.timestamp) > maxAgeMillis)) {

					setStatus(PlaylistStatus.STALE);

				} else {

					playlist = playlistLoader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			} else if (playlistLoader.hasFailed()) {

				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {

			// A missing file is reported without a stack trace.

			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {

			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * @param playlist the playlist to save to disk
	 * @param fileName the file name in which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {

			// Can't save to disk without a playlist and a file name.

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);

			return;
		}

		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {

			playlistLoader.save(this, fileName);

			setStatus(PlaylistStatus.SAVED);

			// Broadcast a notice that the playlist was saved.
			Intent saved = new Intent();

			saved.setAction(Audio93812_PlaylistManager.ACTION_PLAYLIST_SAVED);
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra(Audio93812_PlaylistManager.EXTRA_FILENAME, fileName);

			sendBroadcast(saved);

			// Returning here keeps a successful save from also reaching the error broadcast below.
			return;

		} catch (IOException e) {

			e.printStackTrace();
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/** Saves the newStatus to disk and caches it in memory. */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;

		SharedPreferences prefs 
		= getSharedPreferences(PREFS_FILENAME,
				Context.MODE_PRIVATE);

		if (prefs == null) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		if (editor == null) {
			return;
		}

		editor.putString(STATUS_PREF, newStatus.name());

		// commit() writes synchronously, so the new status can already be read when the following
		// broadcast goes out.
		editor.commit();
	}

	/**
	 * Broadcast an error, along with the current status.
	 * 
	 * @param fileName name of the file that had an error
	 * @param playlistId the playlist Id of the playlist that induced
	 *            the error.
	 */
	private void broadcastError(String fileName, String playlistId) {

		Intent error = new Intent();

		error.setAction(Audio93812_PlaylistManager.ACTION_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);

		// The broadcast reports whatever status the caller set last, so setStatus must be called
		// before this method.
		error.putExtra(Audio93812_PlaylistManager.EXTRA_STATUS, status.name());

		if (fileName != null) {
			error.putExtra(Audio93812_PlaylistManager.EXTRA_FILENAME,
					fileName);
		}

		if (playlistId != null) {
			error.putExtra(Audio93812_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}

		sendBroadcast(error);
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	/**
	 * Cancels a running load or expansion. A running save is left
	 * to finish.
	 */
	@Override
	public void onDestroy() {

		// A running save is not interrupted, so the playlist file can finish being written. The
		// builder below is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {

			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles what action is requested. Other actions than the defined
	 * actions are ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (Audio93812_PlaylistManager.ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				String fileName 
				= intent.getStringExtra(Audio93812_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMillis
				= intent.getLongExtra(Audio93812_PlaylistManager.EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {

					// Can't load from disk without a file name.

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);

					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);

				// Loading counts as cancelled if a cancel was requested
				// or the loader or builder was cancelled.

				if (cancelRequested 
						|| (playlistLoader != null && playlistLoader.isCancelled()) 
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(fileName, null);

				} else {
					if (playlist != null) {

						if (playlist != null) {

							// Broadcast a notice that we have a 
							// playlist to use.
							Intent newPlaylist = new Intent();

							newPlaylist.setAction(Audio93812_PlaylistManager.ACTION_PLAYLIST_LOADED);
							newPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;

							newPlaylist.putExtra(Audio93812_PlaylistManager.EXTRA_FILENAME,
									fileName);

							sendBroadcast(newPlaylist);
						}

					} else {

						Intent notLoaded = new Intent();

						// Broadcast a notice that the playlist was
						// not loaded.
						notLoaded.setAction(Audio93812_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);

						notLoaded.putExtra(Audio93812_PlaylistManager.EXTRA_STATUS,
								status.name());
						notLoaded.putExtra(Audio93812_PlaylistManager.EXTRA_FILENAME,
								fileName);

						sendBroadcast(notLoaded);
					}
				}

			} else if (Audio93812_PlaylistManager.ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// This is a snapshot, so a concurrent setCurrentPlaylist cannot change the source
				// in the middle of an expansion.
				Playlist currentCopy = currentPlaylist;
				int[] filesResId = null;
				int[] titlesResId = null;
				int[] descriptionsResId = null;
				int[] trackTypeResId = null;
				boolean saveAfterExpanding = false;
				String fileName = null;
				// The old id is kept for error broadcasts sent after currentPlaylist may have been
				// replaced.
				String oldPlaylistId = "";

				if (currentCopy == null) {

					// We can't expand what we don't have.

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				oldPlaylistId = currentCopy.id;

				// All four resource ids are required. A missing extra defaults to 0, and
				// getStringArray throws Resources.NotFoundException for id 0.
				filesResId = new int[1];
				filesResId[0] = intent.getIntExtra(EXTRA_FILES_RES_ID,
						0);
				titlesResId = new int[1];
				titlesResId[0] = intent.getIntExtra(EXTRA_TITLES_RES_ID,
						0);
				descriptionsResId = new int[1];
				descriptionsResId[0] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				trackTypeResId = new int[1];
				trackTypeResId[0] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
						0);

				fileName = intent.getStringExtra(Audio93812_PlaylistManager.EXTRA_FILENAME);

				// A null file name is not blank, so the flag is still read. savePlaylist then
				// rejects the null name with ERROR_SAVING.
				if ("".equals(fileName)) {

					// A blank file name means the playlist is not saved
					// after expanding.

					saveAfterExpanding = false;

				} else {
					saveAfterExpanding 
					= intent.getBooleanExtra(Audio93812_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
							false);
				}

				// If a cancel was requested, broadcast a cancellation
				// instead of expanding.

				if (cancelRequested) {

					playlist = null;

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, currentCopy.id);

					return;

				} else if (currentCopy != null) {

					Resources res = getResources();

					if (res != null) {

						// Make sure that the builder initializes,
						// otherwise, don't bother trying to use
						// one.

						playlistBuilder = new Playlist.Builder(currentCopy.id,
								currentCopy.name);

						if (playlistBuilder != null) {

							String[] files = res.getStringArray(filesResId[0]);
							String[] titles = res.getStringArray(titlesResId[0]);
							String[] descriptions 
							= res.getStringArray(descriptionsResId[0]);
							String[] trackTypes 
							= res.getStringArray(trackTypeResId[0]);

							// Copy the old playlist's metadata.

							playlistBuilder.description = currentCopy.description;
							playlistBuilder.info = currentCopy.info;
							playlistBuilder.creator = currentCopy.creator;
							playlistBuilder.date = currentCopy.date;

							playlist 
							= playlistBuilder.addTracks(files, titles, 
									descriptions, trackTypes).build();
						}
					}
				}

				// A cancel request or builder cancellation is checked first, so it is reported as
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if (cancelRequested || playlistBuilder != null
						&& playlistBuilder.isCancelled()) {

					// Our expansion got cancelled.

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, oldPlaylistId);

					return;

				} else if (playlist != null) {

					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null) {

						// Broadcast a notice that the current playlist
						// was expanded.

						Intent newExpandedPlaylist = new Intent();

						newExpandedPlaylist.setAction(Audio93812_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						newExpandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is set before the broadcast, so receivers see the
						// expanded playlist.
						currentPlaylist = playlist;

						newExpandedPlaylist.putExtra(Audio93812_PlaylistManager.EXTRA_PLAYLIST_ID,
								currentPlaylist.id);

						sendBroadcast(newExpandedPlaylist);
					}

					// If the user wanted to save the playlist
					// to disk, hit that too. Note savePlaylist is
					// responsible for doing the PLAYLIST_SAVED
					// broadcast.

					if (saveAfterExpanding) {

						// The status goes from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, oldPlaylistId);
				}

			} else if (Audio93812_PlaylistManager.ACTION_SAVE.equals(action)) {

				// savePlaylist overwrites this status with ERROR_SAVING if there is no current
				// playlist or no file name.
				setStatus(PlaylistStatus.SAVING);

				String fileName 
				= intent.getStringExtra(Audio93812_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(currentPlaylist, fileName);

			} else if (Audio93812_PlaylistManager.ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand().
				return;
			}
		}
	}

	/**
	 * A cancel request stops the running loader or builder and the
	 * service before the intent is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// IntentService handles intents one at a time on a worker thread. A cancel is acted on
		// here, on the main thread, while an earlier intent may still be running.
		if (intent != null) {

			final String action = intent.getAction();

			if (Audio93812_PlaylistManager.ACTION_CANCEL.equals(action)) {

				// Once set, the flag stays true for the life of this service instance, so any
				// later LOAD or EXPAND handled by it reports cancellation.
				cancelRequested = true;

				if (playlistLoader != null) {
					playlistLoader.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued and later reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * True, if the activity wants to cancel playlist loading,
	 * false otherwise.
	 */
	private volatile boolean cancelRequested;
}
