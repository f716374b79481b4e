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
 * An {@link IntentService} subclass that loads/saves playlist files and expands playlists by
 * resolving the file names, titles, descriptions and track types for each audio track.
 */
public class Audio93815_PlaylistManager extends IntentService {
    // ===============
    // Variables
    // ===============

    /**
     * Currently loaded playlist
     */
    private static Playlist currentPlaylist;

    /**
     * PlaylistLoader instance (for cancelling loads in progress)
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder instance (for cancelling expansions in progress)
     */
    private volatile Playlist.Builder expander;

    /**
     * Set once a cancel action has been received
     */
    private volatile boolean cancelled;

    /**
     * Current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // =================
    // Static Methods
    // =================

    /**
     * Returns the last loaded or expanded playlist or null.
     * 
     * @return playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the playlist of the given file name unless the file is older than the given maximum age
     * (a maximum age of zero or less disables the age check).
     * 
     * @return playlist
     *         or null if the file is missing, too old, can't be read or the load was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // the loader is kept in a field so that a cancel request can reach it
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the file age is measured from when the
                // load began.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null without changing the status, so the status stays
                // at whatever the caller set (LOADING on the LOAD path). A failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // check file age (if any)
                    long fileAgeMilliseconds = (now - loader.timestamp);
                    // Example: with the default maxAge of 86,400,000 ms, a file written 90,000,000
                    // ms earlier is STALE and null is returned. A timestamp in the future gives a
                    // negative age, which also counts as STALE, but only while the age check is
                    // on.
                    if (maxAgeMilliseconds > 0
                            && (fileAgeMilliseconds < 0L || (fileAgeMilliseconds > maxAgeMilliseconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException because it is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the current {@link PlaylistStatus}.
     * 
     * @param context the context
     * @return status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This preferences name must match the one in setStatus. The status is persisted so the
        // static queries work while no service instance is running.
        SharedPreferences prefs = context.getSharedPreferences("com.callevio.grpkhtinbf.Audio93815.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus stores state.name(), so its values read back correctly. Any other stored
            // string makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Manually sets the current playlist.
     * 
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes a playlist file with the given name.
     * 
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so a CANCEL arriving now reaches the save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through to the error broadcast
            }
        }

        // This is reached both for a null playlist or null/empty file name and after an
        // IOException. The file name in the broadcast may then be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Bookkeeping convenience method
     */
    private void setStatus(PlaylistStatus state) {
        // The field is updated first because broadcastError reads the status from it.
        status = state;

        SharedPreferences prefs = getSharedPreferences("com.callevio.grpkhtinbf.Audio93815.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", state.name());
                // commit() writes synchronously, before the status is broadcast
                editor.commit();
            }
        }
    }

    /**
     * Bookkeeping convenience method
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so every caller runs setStatus before broadcastError.
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Returns true if the playlist manager is currently expanding a playlist.
     * 
     * @param context
     * @return true if still expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is currently loading or expanding a playlist.
     * 
     * @param context
     * @return true if still loading or still expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist manager is currently saving or expanding a playlist.
     * 
     * @param context
     * @return true if still saving or still expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    // ==============
    // Constructor
    // ==============

    public Audio93815_PlaylistManager() {
        // The name is used for the IntentService worker thread. Intents are handled one at a time
        // on that thread.
        super("Audio93815_PlaylistManager");
    }

    // =================
    // Public Methods
    // =================

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // a save in progress is left to finish
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the worker thread, while onStartCommand and onDestroy run on the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist from the given file (defaults to a one day maximum age).
                String fileName = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
                // A value of zero or less turns off the age check.
                long maxAge = intent.getLongExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    // loadPlaylist also returns null when cancelled, so the cancel test below must
                    // come before the null test.
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Playlist might not be loaded due to cancellation or an error
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    }

                    else if (playlist == null) {
                        Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoaded.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoaded.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", fileName);

                        this.sendBroadcast(playlistNotLoaded);
                    }

                    else {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // provide the new "currently loaded" playlist back to the activity
                            currentPlaylist = playlist;

                            // currentPlaylist is assigned before sendBroadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            playlistLoaded.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(playlistLoaded);
                        }
                    }
                }

                else {
                    // no file name given
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    // fileName is null or empty here. A null name is left out of the broadcast,
                    // but an empty one is sent.
                    broadcastError(fileName, null);

                }
            }

            else if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist from the given string array resources.
                String expandedPlaylistID = null;
                Playlist expandedPlaylist = null;
                // The static field is read once, so a later setCurrentPlaylist does not affect
                // this expansion.
                Playlist unexpandedPlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;

                if (unexpandedPlaylist != null) {
                    expandedPlaylistID = unexpandedPlaylist.id;
                    // All four resource ids must be given. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResID = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResID = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int typesResID = intent.getIntExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);

                    String fileName = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
                    // A null fileName passes this test, and a later save with it ends in
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }

                    // cancelled is only ever set to true, so it stays set for the lifetime of this
                    // service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }

                    else if (unexpandedPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.Builder(unexpandedPlaylist.id,
                                    unexpandedPlaylist.name);

                            // The local copy keeps every call below on the same builder.
                            final Playlist.Builder activeExpander = expander;
                            if (activeExpander != null) {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descResID);
                                String[] trackTypes = res.getStringArray(typesResID);

                                // carry the old playlist's metadata over to the expanded one
                                activeExpander.description = unexpandedPlaylist.description;
                                activeExpander.info = unexpandedPlaylist.info;
                                activeExpander.creator = unexpandedPlaylist.creator;
                                activeExpander.date = unexpandedPlaylist.date;

                                expandedPlaylist = activeExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation takes precedence, so even a built playlist is dropped if a
                    // cancel arrived while it was built.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, expandedPlaylistID);
                    }

                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // provide the new "currently loaded" playlist back to the activity
                            currentPlaylist = expandedPlaylist;

                            // currentPlaylist is set above before the broadcast, so receivers get
                            // the expanded playlist.
                            broadcast.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the status moves
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }

                    }

                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, expandedPlaylistID);
                    }
                }

                else {
                    // With no current playlist the id is null, so the error broadcast carries
                    // neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, expandedPlaylistID);
                }
            }

            else if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or goes straight to ERROR_SAVING when its
                // arguments are unusable.
                setStatus(PlaylistStatus.SAVING);

                // NOTE: No save is done if the playlist is null or the file name is null or empty.
                String fileName = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }

            else if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * CANCEL is handled here on the main thread. Queued in onHandleIntent, it would only be
     * reached after the current work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The field is volatile, so the worker thread sees this write.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }
            // onDestroy then repeats the cancellation for the loader and the expander.
            this.stopSelf();
        }

        // CANCEL is still passed on, so it also reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
