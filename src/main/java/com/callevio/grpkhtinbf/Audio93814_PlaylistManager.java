/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, keeping one shared
 * playlist in a static field and reporting each outcome with a broadcast. onHandleIntent picks the
 * work by action suffix: LOAD goes through loadPlaylist, EXPAND rebuilds the current playlist with
 * tracks from four resource arrays and may then call savePlaylist, and SAVE writes the current
 * playlist. Every status change goes through setStatus, which also stores it in SharedPreferences
 * so other components can poll it with readStatus and the is* helpers. CANCEL is acted on in
 * onStartCommand on the main thread; it sets flags that onHandleIntent checks after the work
 * returns.
 */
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

public class Audio93814_PlaylistManager extends IntentService {
    /**
     * Incoming actions are this prefix plus LOAD, EXPAND, SAVE or CANCEL; outgoing broadcasts use
     * BROADCAST_PREFIX plus an outcome name such as PLAYLIST_LOADED or ERROR.
     */
    private static final String ACTION_PREFIX = "com.callevio.grpkhtinbf.Audio93814.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.callevio.grpkhtinbf.Audio93814.PlaylistManager.broadcast.";
    
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = "com.callevio.grpkhtinbf.Audio93814.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand, and SAVE and EXPAND both read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileTask;
    private volatile Playlist.Builder expandTask;
    /**
     * Set on the main thread by CANCEL and read by the worker; nothing here sets it back to false,
     * so it stays set for the rest of this instance.
     */
    private volatile boolean cancelRequested;

    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}


	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	public Audio93814_PlaylistManager() {
        super("Audio93814_PlaylistManager");
    }
	
	
	/**
	 * Returns UNKNOWN when there are no preferences or no stored key; a stored string that names
	 * no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	
	/**
	 * EXPANDING counts here and in isSavingOrExpanding, because an expand may end with a save.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
    	super.onCreate();
    }

	
	@Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			// IntentService runs queued intents one at a time, so a CANCEL handled in
			// onHandleIntent would wait behind a long LOAD; here it reaches the running loader or
			// builder at once. The intent is still passed to super and later reaches
			// onHandleIntent as a no-op.
			if ((ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
				cancelRequested = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    
    @Override
    public void onDestroy() {
    	// A save in progress is left running so the file is not cut short, while a running or
    	// pending expand is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
        	if (fileTask != null) {
        		if (fileTask.isRunning() || fileTask.isPending()) {
        			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        	}
    	}
    	if (expandTask != null) {
        	if (expandTask.isRunning() || expandTask.isPending()) {
        		expandTask.cancel();
        	}
    	}
    	super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(final Intent intent) {
    	if (intent != null) {
    		final String intentAction = intent.getAction();
    		
    		if ((ACTION_PREFIX + "LOAD").equals(intentAction)) {
    			Playlist playlist = null;
    			
    			this.setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
    			// Defaults to one day; a value of zero or less turns the age check in loadPlaylist
    			// off.
    			long maxAgeMillis = intent.getLongExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			if (filename == null || "".equals(filename)) {
    				this.setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			} else {
    				playlist = loadPlaylist(filename, maxAgeMillis);
    				// Cancellation is checked only after loadPlaylist returns, so even a fully
    				// loaded playlist is dropped and the status becomes CANCELLED_LOADING.
    				if (cancelRequested || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
    					// Bail out.
    					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				} else if (playlist != null) {
    					if (playlist != null) {
    						Intent resultIntent = new Intent();
    						resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
    						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						currentPlaylist = playlist;
    						resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
    						this.sendBroadcast(resultIntent);
    					}
    				} else {
    					// Reached on STALE, NOT_FOUND or ERROR_LOADING, and the status is sent so
    					// receivers can tell them apart.
    					Intent resultIntent = new Intent();
    					resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// By now loadPlaylist has left STALE, NOT_FOUND, ERROR_LOADING or, if the
    					// loader was cancelled, LOADING as the status.
    					resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", this.status.name());
    					resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
    					this.sendBroadcast(resultIntent);
    				}
    			}
    		} else if ((ACTION_PREFIX + "EXPAND").equals(intentAction)) {
    			Playlist playlist = null;
    			String playlistId = null;
    			
    			this.setStatus(PlaylistStatus.EXPANDING);
    			
    			// A local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
    			// being expanded partway through.
    			Playlist currentPlaylist = Audio93814_PlaylistManager.currentPlaylist;
    			if (currentPlaylist != null) {
    				playlistId = currentPlaylist.id;
    			
	    			// Missing extras default to 0, which is not a valid resource id, so
	    			// getStringArray would throw Resources.NotFoundException.
	    			int filesResourceId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID", 0);
	    			int titlesResourceId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID", 0);
	    			int descriptionsResourceId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	    			int trackTypesResourceId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	    			String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
	    			// A null filename passes this test; savePlaylist then rejects it and reports
	    			// ERROR_SAVING.
	    			boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	    			
	    			if (cancelRequested) {
	    				// Bail out.
	    				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, currentPlaylist.id);
	    				return;
	    			} else if (currentPlaylist != null) {
	    				final Resources r = this.getResources();
	    				if (r != null) {
	    					// The new playlist keeps the current id and name, and creator, info,
	    					// description and date are copied below. Tracks are added from the
	    					// four resource arrays.
	    					expandTask = new Playlist.Builder(currentPlaylist.id, currentPlaylist.name);
	    					if (expandTask != null) {
	    						String[] files = r.getStringArray(filesResourceId);
	    						String[] titles = r.getStringArray(titlesResourceId);
	    						String[] descriptions = r.getStringArray(descriptionsResourceId);
	    						String[] trackTypes = r.getStringArray(trackTypesResourceId);
	    						Playlist.Builder builder = expandTask;
	    						builder.creator = currentPlaylist.creator;
	    						builder.info = currentPlaylist.info;
	    						builder.description = currentPlaylist.description;
	    						builder.date = currentPlaylist.date;
	    						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
	    					}
	    				}
	    			}
					
					// EXPANDED is set only when no cancel arrived and the builder produced a
					// playlist; otherwise the error broadcast carries the original playlist id.
					if (cancelRequested || expandTask != null && expandTask.isCancelled()) {
						// Bail out.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist == null) {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							this.setStatus(PlaylistStatus.EXPANDED);
	    					if (playlist != null) {
	    						Intent resultIntent = new Intent();
	    						resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	    						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    						Audio93814_PlaylistManager.currentPlaylist = playlist;
	    						resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    						this.sendBroadcast(resultIntent);
	    					}
							// The save comes after the PLAYLIST_EXPANDED broadcast, so the final
							// stored status is SAVED or ERROR_SAVING, not EXPANDED.
							if (save) {
								savePlaylist(playlist, filename);
							}
						}
					}
    			} else {
    				// With no current playlist there is nothing to expand, and the error carries
    				// neither a filename nor an id.
    				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
    		} else if ((ACTION_PREFIX + "SAVE").equals(intentAction)) {
    			this.setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
    			// Saves whatever the static field holds; if it is null, savePlaylist broadcasts
    			// ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
    		} else if ((ACTION_PREFIX + "CANCEL").equals(intentAction)) {
    			// Handled in onStartCommand.
    		}
    	}
    }
    
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
		    	long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// If the loader was cancelled without failing, no status is set here and null is
				// returned; the caller sees isCancelled and reports the cancel.
				if (!fileTask.isCancelled() && !fileTask.hasFailed()) {
					// now is taken before the load. For example, a timestamp 90,000,000 ms before
					// now with the one-day default of 86,400,000 ms gives an age above the limit,
					// so the status is STALE and null is returned; a timestamp in the future gives
					// a negative age and is also STALE.
					long fileAge = (now - fileTask.timestamp);
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						// File is too old to trust.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Loaded OK.
						playlist = fileTask.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
    }
    
    
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
    		this.setStatus(PlaylistStatus.SAVING);
			// fileTask now refers to the saving loader, so a CANCEL or onDestroy during the save
			// acts on it and not on an earlier load.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				// Saved OK.
				setStatus(PlaylistStatus.SAVED);
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(resultIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	// Reached when the playlist or filename is missing or empty, or when save threw an
    	// IOException.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    
    /**
     * commit writes synchronously, so the new status is stored before the broadcast that usually
     * follows, and readStatus in a receiver sees it.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
    }
    
    
    /**
     * The STATUS extra is always included; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_PREFIX + "ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", this.status.name());
    	if (filename != null) {
			resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
        	resultIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		this.sendBroadcast(resultIntent);
    }
    
}
