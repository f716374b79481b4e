/*
 * An IntentService that loads a playlist from a file, expands the current playlist with tracks
 * from string-array resources, and saves it, handling one intent at a time on its worker thread.
 * Each step is recorded in a volatile status field and copied into a private SharedPreferences
 * entry, so the static queries can read progress from any ContextWrapper without a service
 * instance. The loaded or expanded playlist sits in a static field that EXPAND and SAVE read, so a
 * successful load or a setCurrentPlaylist call must come first. Every outcome is announced by a
 * broadcast carrying filename, playlist id or status extras, and CANCEL is acted on in
 * onStartCommand on the main thread.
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

public class Audio93813_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance in the process; it changes only on a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by CANCEL in onStartCommand; the worker reads it after a load and
     * both before and after an expand.
     */
    private volatile boolean cancelled;
    /**
     * Shared by load and save: savePlaylist replaces it with a loader wrapping the playlist to
     * write, and onDestroy uses status to tell the two uses apart.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * A fresh builder per EXPAND; it stays set afterwards, so a later load on the same instance
     * also checks whether it was cancelled.
     */
    private volatile Playlist.Builder expander;

    public Audio93813_PlaylistManager() {
        super("Audio93813_PlaylistManager");
    }

    /**
     * Reads the persisted name, not the instance field, and returns UNKNOWN when no status has
     * been stored; valueOf throws IllegalArgumentException if the stored string is not a constant
     * name, and setStatus only ever stores names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.callevio.grpkhtinbf.Audio93813.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * EXPANDING counts here because an expand can finish by saving the playlist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag is set first so that the worker's checks after loadPlaylist or addTracks
                // see it, even if the loader or expander does not exist yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, so onDestroy runs and IntentService drops any
                // intents still waiting in its queue.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader in use for saving is left alone, so a write under way is not marked cancelled;
        // a load that is running or pending is.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
                // The age limit defaults to one day; a value of 0 or less turns the staleness
                // check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING; a null
                // filename adds no FILENAME extra to the error broadcast.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // thrown away if CANCEL arrived meanwhile.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only here on the load path, so
                                // failures and cancels leave the previous one in place.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null playlist can mean STALE, NOT_FOUND or ERROR_LOADING. The
                            // STATUS extra tells receivers which.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistId = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // All four ids are needed: a missing extra gives 0, which getStringArray
                    // cannot resolve, and it throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String savePlaylistAfterExpandingFilename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test: with SAVE_AFTER_EXPANDING true and no
                    // FILENAME extra the flag is true, savePlaylist rejects the null name and
                    // ERROR_SAVING is broadcast.
                    boolean savePlaylistAfterExpanding = (!"".equals(savePlaylistAfterExpandingFilename)
                            && intent.getBooleanExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before the builder is made, so a cancel that came in earlier skips
                    // reading the resources.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder gets the id and name, then description, info, creator
                            // and date are copied across so the expanded playlist keeps the
                            // original metadata.
                            expander = new Playlist.Builder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.info = playlistToExpand.info;
                                expander.creator = playlistToExpand.creator;
                                expander.date = playlistToExpand.date;
                                // The four arrays go to addTracks exactly as read from resources;
                                // any check that their lengths match is left to the builder.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over any result build returned.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The persisted status then moves from EXPANDED to SAVING and on to SAVED
                        // or ERROR_SAVING, each with its own broadcast after PLAYLIST_EXPANDED.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(playlist, savePlaylistAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries only the STATUS extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
                // savePlaylist sets SAVING again and handles a null playlist or filename by
                // reporting ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING when the loader was
     * cancelled, which the caller turns into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
        Playlist playlistToLoad = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request rather than after the file is read.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with now at 10,000,000 and a timestamp of 9,000,000 the age is
                    // 1,000,000 ms, under the default 86,400,000, so the playlist is FRESH.
                    long loadedFileAgeMillisecs = now - loader.timestamp;
                    // a file dated in the future or older than the allowed age counts as stale
                    if (maxPlaylistAgeMillisecs > 0L && (loadedFileAgeMillisecs < 0L || loadedFileAgeMillisecs > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlistToLoad = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlistToLoad;
    }

    /**
     * Both success and failure end in a broadcast; a null playlist, a null or empty filename, or
     * an IOException from save all fall through to the ERROR_SAVING tail.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces any load loader in the field; with status SAVING, onDestroy
            // will not cancel it.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here keeps the error tail below for failed or rejected saves only.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Same preference file and key that getStatus reads; commit writes synchronously, so once
        // this returns other components see the new value.
        SharedPreferences prefs = getSharedPreferences("com.callevio.grpkhtinbf.Audio93813.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * One ERROR action covers every failure and cancel, and the STATUS extra tells receivers
     * which; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.ERROR");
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

}
