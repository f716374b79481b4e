/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and keeps the loaded playlist in a static field that other code reads through
 * getCurrentPlaylist. Each step records a PlaylistStatus twice: in a volatile field and in private
 * shared preferences, so readStatus and the isXxx checks can ask about progress from any
 * ContextWrapper. Results go out as broadcasts for loaded, not loaded, expanded and saved, or as
 * an error carrying the last status. Expanding works on the playlist that an earlier load or
 * setCurrentPlaylist installed, and can save the result right after. A CANCEL intent is caught in
 * onStartCommand before it is queued; it raises the cancelled flag and stops the loader and
 * expander in place.
 */
package com.callevio.grpkhtinbf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio93816_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service. It is set after a successful load
	 * or expand and read by EXPAND and SAVE, so those actions need an earlier load or
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist ;
	
	/**
	 * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
	 * and cancel whichever job onHandleIntent is running on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by a CANCEL intent and checked between the steps of LOAD and EXPAND.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
	 * this field, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio93816_PlaylistManager() {
		super("Audio93816_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load completes and the stored timestamp is within
	 * maxAgeMillisecs. Otherwise it returns null and leaves the status to explain why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so time spent reading the file does not add to its age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				
				// If the loader ends cancelled, the status stays as the caller left it (LOADING)
				// and null is returned; if it failed, ERROR_LOADING is set.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long ageMillisecs = now - this.loader.timestamp;
					// A maxAge of zero or less turns the age check off, and a timestamp in the
					// future counts as stale. Example: the default maxAge is 86400000 ms; for a
					// file saved two days ago, age = 172800000, which is more than maxAge, so the
					// status is STALE and null is returned.
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} // Try loading the playlist object.
			catch (FileNotFoundException fnfe) {
				// This handler must come before the IOException one, since FileNotFoundException
				// is a subclass of IOException and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the key that setStatus writes, from the same preferences file, and returns UNKNOWN
	 * when nothing is stored. valueOf throws IllegalArgumentException if the stored text is not an
	 * enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.callevio.grpkhtinbf.Audio93816.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio93816_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) { return; }
			
			try {
				this.loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				
				// Keeps the success path away from the error status set below.
				return;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status is on disk before this returns and before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.callevio.grpkhtinbf.Audio93816.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status goes into the error intent so receivers can tell which step failed. The
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Each of these checks reads the persisted status again on every call; none of them uses the
	 * field.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so only a pending or running load is
		// marked CANCELLED. The expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the file is read, so anyone polling sees LOADING for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation by the flag, the loader or the expander wins over the result,
					// giving CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before sendBroadcast, so a receiver that calls
								// getCurrentPlaylist gets the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, whichever
							// loadPlaylist set.
							broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", this.status.name());
							broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					
					int filesArrayResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, because "".equals(null) is
					// false; savePlaylist then ends it in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
													&& intent.getBooleanExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					// Expanding the playlist may take a long time because we are reading resources files.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// while addTracks runs.
							expander = new Playlist.Builder(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileList = resources.getStringArray(filesArrayResId);
								String[] titleList = resources.getStringArray(titlesArrayResId);
								String[] descriptionList = resources.getStringArray(descriptionsArrayResId);
								String[] trackTypeList = resources.getStringArray(trackTypesArrayResId);
								// Carries the current playlist's metadata over to the expanded
								// one.
								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.creator = playlist.creator;
								expander.date = playlist.date;
								expandedPlaylist = expander
													.addTracks(fileList, titleList, descriptionList, trackTypeList)
													.build();
							}
						}
					}
					// Checked again after the build, since a cancel can arrive during addTracks.
					// && binds tighter than ||, so isCancelled is called only on a non-null
					// expander.
					if (cancelled || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null) { 
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The stored playlist is replaced only on success, and before the
							// broadcast.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) { 
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.SAVE".equals(action)) {
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME"));
			} 
			else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.CANCEL".equals(action)) {
				// This message is in fact addressed to onStartCommand(Intent, int, int) only.
			} 
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a job already
		// running on the worker. stopSelf later leads to onDestroy.
		if (intent != null && "com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			if (expander != null) { expander.cancel(); }
			stopSelf();
		}
		// Every intent, CANCEL included, is passed on to the queue; CANCEL then reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
