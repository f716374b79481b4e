package com.callevio.grpkhtinbf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio93812 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnContextMenuListener, View.OnClickListener {
    /**
     * Static helper that isParentReachable asks whether the parent screen under the "material" key
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action captured in onCreateOptionsMenu. It is null before the menu is built or when
     * the refresh action was removed, and showRefresh then only records the request in
     * refreshSpinning.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested while no menu item existed yet.
     * onCreateOptionsMenu starts the spinner once the item exists, and the flag is kept in the
     * saved state so a recreated screen keeps spinning.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action stays in the options menu. It is raised for expandable playlists
     * and kept in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows. onServiceConnected replaces it with the service's instance when
     * the two match, and PlaylistManagerReceiver replaces it with the manager's result after a
     * load or expand.
     */
    private Playlist playlist;
    /**
     * When true, onServiceConnected or setupAdapter starts track 0 as soon as both the service and
     * the playlist are present, then lower the flag. onCreate sets it to false.
     */
    private boolean needsPlaybackSync;
    /**
     * True when the track resources describe a list that the playlist manager must expand, rather
     * than one built directly from the resource arrays. It is kept in the saved state and decides
     * what onRestart and onStop do with the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * File name passed in the LOAD, EXPAND and SAVE intents, so the manager reads and writes one
     * file for this screen.
     */
    private static final String FILENAME = "Audio93812_playlist.json";

    /**
     * Views looked up lazily. playTrack and onStop set titleView back to null, so the next
     * updateSeekBar rewrites the now-playing title.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Managed-dialog ids: showDialog with one of these leads to onCreateDialog once and to
     * onPrepareDialog on each showing.
     */
    static final int TRACKINFO_DIALOG_ID = 2;
    static final int FINDTRACKINFO_DIALOG_ID = 3;

    // Context menu groups
    private static final int SET_AS_RINGTONE = 1;
    /**
     * The group id of a context-menu item picks the action, and its item id carries the track
     * index. onContextItemSelected reads both from one MenuItem.
     */
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE_AUDIO_ITEM = 4;
    private static final int TRACK_INFO = 6;
    private static final int CACHE_ITEM = 11;
    private static final int ADD_ITEM_TO_CACHE = 12;
    private static final int EVICT_ITEM_FROM_CACHE = 13;
    private static final int PLAY_TRACK = 14;
    private static final int RESUME_TRACK = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int RESTART_TRACK = 18;
    private static final int DELETE_FILE_FROM_CACHE = 19;

    /**
     * A value of -1 means no set-as request is pending. Both fields carry the request across the
     * storage permission prompt and the system write-settings screen, and are reset to -1 once
     * that request is granted, denied or dismissed.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Codes 1 to 3 serve both as runtime-permission request codes and as the selector in
     * requestSetAsPermission. This makes the grant result map straight back to ringtone,
     * notification or alarm.
     */
    private static final int SET_RINGTONE_CODE = 1;
    private static final int SET_NOTIFICATION_CODE = 2;
    private static final int SET_ALARM_CODE = 3;
    /**
     * Activity-result code for the system write-settings screen. onActivityResult matches on it to
     * resume a pending set-as request.
     */
    private static final int MODIFY_AUDIO_SETTINGS_CODE = 50;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the player controls, recomputed by applyThemeColors. activeColor marks a control
     * that is on, and inactiveColor marks shuffle and repeat while off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Null until the playback connection arrives, and nulled again in onDestroy. Most player
     * actions check it before sending intents.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Raised when bindService is called. onStart uses it to avoid binding twice, and onStop
     * unbinds even when the connection callback has not arrived yet.
     */
    private boolean bindRequested = false;
    /**
     * Receives the playback service and reconciles its playlist with this screen's playlist before
     * the indicators are refreshed.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service object. It is read out and called
            // directly, which requires the service to run in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed first so position and duration show as soon as the link
            // exists. A paused service then starts the time display blinking.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (currentTimeBlinker != null) {
                    currentTimeBlinker.start();
                }
            }

            // If the service holds no tracks, it adopts this playlist. If it already plays an
            // equivalent list, this screen adopts the service's instance so both share the current
            // index and state, and the adapter is repointed. A different list in the service is
            // left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistChange = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistChange = 0;
                    audioService.setResumeRequested(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Starts the first track now that service and playlist are both present, then
                // lowers the flag so it happens once.
                if (needsPlaybackSync) {
                    playTrack(0);
                    needsPlaybackSync = false;
                }
            }
            // Indicators are redrawn from the stored modes, because getPlayMode and getRepeatMode
            // read preferences first.
            updateShuffleIndicator(getPlayMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService is kept here; onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Bound in onStart together with the playback service. Actions that need it fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private CacheBinding cacheBinding;
    /**
     * Running reconciliation of cache entries; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache file must be selected before the sync task runs, because the task reads
            // entries through contains and getItem.
            cacheService.selectCacheFile("Audio93812_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields through audio, so it has to be set before
            // execute.
            cacheSyncTask.audio = Audio93812.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Losing the connection drops the cache flag and binding, and later cache actions take
            // the intent path.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Receivers registered in onStart and unregistered and nulled in onStop. A null field means
     * the receiver is not registered, which lets onStart register it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Texts shown by the track-info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and they are kept in the saved state so a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open. Its OK button or a cancel lowers it, and onCreate treats
     * a restored true as a reason to load the playlist fresh.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup. It is cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared when results arrive.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is parcelled into the saved state, and onPrepareDialog
     * starts the lookup for it when the progress dialog is shown.
     */
    AudioItem gettingTrackInfo;
    private View trackInfoView;
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * isNewHtml compares a live stream's uri with this value, and a match makes the lookup skip
     * the fetch and post the no-info runnable. Because the field is volatile, a write on one
     * thread is seen by reads on another.
     */
    volatile String lastBad7Html;

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types. An empty grant array,
     * which is what a cancelled request returns, or a denial does nothing. Pending state is cleared
     * afterwards for every code, including ones handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /** A download asked with autoplay (DOWNLOADED or ALREADY_IN_CACHE) plays its row of this playlist. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (playlist != null && intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false)) {
                // The row is found by uri, so a download for a uri not in this playlist yields -1
                // and plays nothing.
                int index = playlist.indexOfUri(intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI"));
                if (index >= 0) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Flags for the per-track context-menu entries. onContextItemSelected checks them again, so a
     * disabled action does nothing even if its group id arrives.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;

    /**
     * Registered in onStart for the two outcome broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.callevio.grpkhtinbf.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * Visibility to apply on the next blink. Each run of the blinker's runnable applies it and
     * then flips it.
     */
    private boolean currentTimeBlinkVisible = false;
    /**
     * The runnable toggles the current-time view between visible and invisible. It is started
     * while playback is paused, and the receiver forces the view visible whenever it stops the
     * blinker.
     */
    private Blinker currentTimeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Nothing toggles until setCurrentTime or onCreate-time lookups have found the view.
            if (currentTimeView == null) {
                return;
            }
            if (currentTimeBlinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            currentTimeBlinkVisible = !currentTimeBlinkVisible;
        }
    });

    /**
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's private preferences. setupAdapter later scrolls back to listIndex.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list.
            // Row 0 is stored instead of -1 so the later scrollToPosition gets a usable index.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is parcelled only while a fetch is running; onCreate treats its
        // presence as a reason for a fresh playlist load.
        if (gettingTrackInfo != null) {
            outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
        }
        outState.putString(LAST_BAD7_HTML, lastBad7Html);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the open dialog. Without an open dialog it is not
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * -1 until onCreate fills in the default color id. The share fallback text names the color
     * through ColorUtils.getName.
     */
    int themeColorId = -1;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private int toolbarColor;

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance, and the
     * receiver compares it with the "no track" string to decide whether to blank the title.
     */
    private String statusText;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93812_activity_title);
        // The player controls are inflated into the stub. With NO_ID as the inflated id, the
        // inflated root keeps its own layout id, and the stub is hidden if inflation yields
        // nothing.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause may already be cached from an earlier lookup. All six controls route to
        // onClick, which switches on the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it.
        // setHasFixedSize tells RecyclerView that its own size does not depend on the adapter's
        // contents.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorId == -1) {
            themeColorId = ColorUtils.getDefaultColorId(this);
        }


        // Raised when a track-info lookup or an open info dialog is being restored. It forces the
        // playlist load to accept no saved file.
        boolean showInfo = false;
        if (savedInstanceState != null) {
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            lastBad7Html = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackInfo != null) {
                showInfo = true;
            }


            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

            if (showingTrackInfo) {
                showInfo = true;
            }

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        needsPlaybackSync = false;
        // When the manager is idle for this screen, an expandable list is handed to it and other
        // lists are built directly from the four resource arrays. When it is already loading or
        // expanding, its broadcast will deliver the playlist, so only the refresh state is set up
        // here.
        if (!Audio93812_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio93812_track_types, R.array.Audio93812_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A pending or open track-info dialog forces a fresh load (age 0). Otherwise a
                // saved playlist up to one day old is accepted.
                schedulePlaylistLoad(showInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio93812/playlist_526645_550641_93812";
                // fromResources returns the builder that the remaining settings and build apply
                // to.
                Playlist.Builder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio93812_track_files,
                    R.array.Audio93812_track_titles,
                    R.array.Audio93812_track_descriptions,
                    R.array.Audio93812_track_types
                );
                // The list takes the stored play and repeat modes, so it starts in the state the
                // indicators show.
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.playMode = getPlayMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        }
        else {
            // On recreation these flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio93812_track_types, R.array.Audio93812_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion already in progress shows the spinner, or records it for when the menu
            // exists.
            if (Audio93812_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White as input makes applyThemeColors derive the tints from the toolbar theme, until
        // onToolbarSwatchReady supplies a palette color.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track-info lookup is cancelled and its item dropped before the service
        // reference is cleared. Unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned as an always-visible toolbar icon, or removed when
        // showShareMenu is false.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spin requested before the menu
        // existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefresh();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuGroupItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuGroupItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuGroupItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Any mode other than SEQUENTIAL checks the "shuffle on" entry.
                int id= getPlayMode() == Playlist.PlayMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }


        MenuItem repeatMenuGroupItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuGroupItem != null) {
            SubMenu repeatSubMenu = repeatMenuGroupItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // The default branch covers OFF, so exactly one repeat entry is checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        switch (id) {
            // This option answers with the "no current track" toast without looking at playback.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                result = true;
                break;
            // Scroll and player state are saved first, then the manager is asked to expand the
            // list again, and the spinner starts.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                Audio93812.eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share: {
                // The share text comes from the service when a track is loaded: "listening to"
                // plus the now-playing text, skipped if it is empty or equals the "no track"
                // string, then a space and the item's uri if it has a link. Without a loaded track
                // it comes from the local current item.
                String str = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String trackDesc = audioService.getNowPlayingText();
                    if (trackDesc != null && trackDesc.length() > 0 && !trackDesc.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackDesc);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink()) {
                        if (str.length() > 0) {
                            str += " ";
                        }
                        str += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    str = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the text falls back to "listening to" with the theme
                // color's name.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, ColorUtils.getName(this, themeColorId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, str);
                startActivity(intent);
                result = true;
                break;
            }
            // Stop goes to the service as its stop action; nothing happens while the service is
            // unbound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(intent);
                }
                result = true;
                break;

            // The shuffle entries leave result false, so super.onOptionsItemSelected also sees the
            // item.
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only with a playlist present.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Below Android M there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, a granted permission continues a pending
        // request into the storage check. A refusal drops the request.
        if (requestCode == MODIFY_AUDIO_SETTINGS_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestSetAsPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        RecyclerView.Adapter adapter;
        int id = view.getId();

        // Play hands this playlist to the service and starts its current track, or index 0 without
        // a playlist. Nothing happens while the service is unbound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistChange = 0;

                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
                startService(intent);

                Audio93812.eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass()
                );
                startService(intent);
            }

        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.PlayMode mode = getPlayMode();
            if (mode == Playlist.PlayMode.SEQUENTIAL) {
                setPlayMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * The stored mode wins, with SEQUENTIAL as the default name. Enum.valueOf returns a constant
     * or throws, so result is null only when prefs is null, and just then do the playlist, the
     * service or SEQUENTIAL decide.
     */
    private Playlist.PlayMode getPlayMode() {
        Playlist.PlayMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name());
            result = Playlist.PlayMode.valueOf(name);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playMode;
            }
            else if (audioService != null) {
                result = audioService.getPlayMode();
            }
            else {
                result = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * The new mode goes to the local list first, and the local list is shuffled when the mode is
     * SHUFFLE.
     */
    private void setPlayMode(Playlist.PlayMode mode, String toastText) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list gets the mode too. On SHUFFLE it is reshuffled only when there is no
        // local list or hasSameOrder reports a different order than the local one.
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // The mode is persisted under PLAYLIST_MODE in the shared file that getPlayMode reads
        // first, so the choice outlives the playlist object.
        SharedPreferences prefs = getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. Other modes reset the shuffle
     * drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.PlayMode mode) {
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicatorButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicatorButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                );
                shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup order as getPlayMode, with OFF as the default. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * The service gets the mode through its setter, and the local list gets it directly. Then the
     * indicator and the REPEAT_MODE preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted
     * active. OFF and other values show the plain icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorButton = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton == null) {
            return;
        }
        switch (mode) {
            case OFF:
                repeatIndicatorButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicatorButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                );
                repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicatorButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                );
                repeatIndicatorButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicatorButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicatorButton.setImageDrawable(
    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The request is stored first so the asynchronous paths below can finish it. With
     * WRITE_EXTERNAL_STORAGE already granted, the item is set at once.
     */
    private void requestSetAsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        boolean granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            // When the platform asks for a rationale, a dialog explains the need first. OK then
            // requests the permission with pendingRequestCode, so the result reaches
            // onRequestPermissionsResult under the same 1 to 3 code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio93812.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode
                                    );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                );
            }
            else {
                // Without a rationale the permission is requested directly, and the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else {
            // Any other request code does nothing, but pending state is still cleared.
            switch (requestCode) {
                case SET_RINGTONE_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_CODE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The screen's result comes back to onActivityResult under code 50, which continues
     * into requestSetAsPermission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.callevio.grpkhtinbf"));
                            startActivityForResult(intent, MODIFY_AUDIO_SETTINGS_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        );
    }

    /**
     * The type must be RingtoneManager's ringtone, notification or alarm type. It needs mounted
     * external storage. Live streams are refused, and a ringtone is refused on devices with no
     * telephony. Accepted requests go to SetRingtoneService with the item, the asset folder and the
     * type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                // An out-of-range index leaves audioItem null and leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, typeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, typeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The toast is created once with empty text and then retargeted with setText. Null or empty
     * strings show nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(
                    this,
                    "",
                    Toast.LENGTH_SHORT
                );
            }
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        Intent intent;
        // The item id holds the track index; -1 skips the actions and goes to super.
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case SET_AS_RINGTONE:
                    if (!showRingtoneItem) {
                        break;
                    }
                    // Set-as requests need the write-settings grant first. Without it the user is
                    // sent to the settings screen, and the storage check follows when they return.
                    if (canWriteSettings()) {
                        requestSetAsPermission(SET_RINGTONE_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SET_RINGTONE_CODE, index);
                    }
                    break;
                case SET_AS_NOTIFICATION:
                    if (!showNotificationItem) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestSetAsPermission(SET_NOTIFICATION_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SET_NOTIFICATION_CODE, index);
                    }
                    break;
                case SET_AS_ALARM:
                    if (!showAlarmItem) {
                        break;
                    }
                    if (canWriteSettings()) {
                        requestSetAsPermission(SET_ALARM_CODE, index);
                    }
                    else {
                        requestWriteSettingsPermission(SET_ALARM_CODE, index);
                    }
                    break;
                case SHARE_AUDIO_ITEM:
                    if (!showShareItem) {
                        break;
                    }
                    // Shares the row's description through ACTION_SEND. A missing item or playlist
                    // shows an error toast and starts nothing.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getName(this, themeColorId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;

                // The item is stored and the progress dialog opened. onPrepareDialog then starts
                // the actual lookup.
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(FINDTRACKINFO_DIALOG_ID);
                        }
                    }
                    break;

                // Cacheable, non-live tracks are downloaded through the bound cache service.
                // Without the binding, a DOWNLOAD intent with AUTOPLAY true is sent, and
                // AudioCacheServiceReceiver plays the row once the file is downloaded or found
                // already cached.
                case CACHE_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                intent = new Intent(
                                    "com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.callevio.grpkhtinbf.extra.FROM_URI",
                                    audioItem.uri
                                );
                                intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            Audio93812.eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // Same as the branch above, but the fallback intent carries AUTOPLAY false, so the
                // download does not start playback.
                case ADD_ITEM_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent(
                                    "com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.callevio.grpkhtinbf.extra.FROM_URI",
                                    audioItem.uri
                                );
                                intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Eviction calls cancelDownload and needs the bound cache service; without it
                // nothing happens.
                case EVICT_ITEM_FROM_CACHE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Play and resume both restart the row through playTrack.
                case PLAY_TRACK:
                    playTrack(index);

                    Audio93812.eventName();
                    getActivityTitleForAnalytics();
                    break;

                case RESUME_TRACK:
                    playTrack(index);

                    Audio93812.eventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the service plays this list and the row is its current
                // track.
                case PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist());
                        if (currentTrack) {
                            currentTrack = playlist.isCurrent(index);
                        }
                        if (currentTrack) {
                            audioService.playlistChange = 0;
                            audioService.setResumeRequested(false);
                            intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;

                case STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = playlist.matches(audioService.getPlaylist());
                        if (currentTrack) {
                            currentTrack = playlist.isCurrent(index);
                        }
                        if (currentTrack) {
                            audioService.playlistChange = 0;
                            audioService.setResumeRequested(false);
                            intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                    break;

                // For the playing row, the service seeks to 0 and the cached position is reset.
                // For another row, only the cached position is reset, which needs the cache
                // service. The rows are redrawn when anything changed.
                case RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        boolean currentTrack = playlist.matches(audioService.getPlaylist());
                        if (currentTrack) {
                            currentTrack = playlist.isCurrent(index);
                        }
                        if (currentTrack) {
                            audioService.playlistChange = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes through the bound cache service, or a DELETE intent when it is
                // unbound.
                case DELETE_FILE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                            else {
                                intent = new Intent(
                                    "com.callevio.grpkhtinbf.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                intent.putExtra(
                                    "com.callevio.grpkhtinbf.extra.FROM_URI",
                                    audioItem.uri
                                );
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * A type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String typeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * The manager is seeded with a playlist carrying this screen's name, AUTOMATIC type, stored
     * modes and class name. The intent adds the four resource array ids and the file name.
     * SAVE_AFTER_EXPANDING asks the manager to write the result, which arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio93812_PlaylistManager.class
        );

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio93812/playlist_526645_550641_93812";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.playMode = getPlayMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio93812_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio93812_track_files
        );
        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio93812_track_titles
        );
        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio93812_track_descriptions
        );
        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio93812_track_types
        );
        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME",
            FILENAME
        );
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * Asks the manager to load FILENAME if it is no older than maxAgeMillis. The answer comes back
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver turns into an expansion.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.LOAD",
            null,
            this,
            Audio93812_PlaylistManager.class
        );
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis
        );
        startService(intent);
    }

    /**
     * Lookup state is cleared at once. The dialog work is posted to the main thread, because the
     * result can arrive from a background task.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(FINDTRACKINFO_DIALOG_ID);
                    // Without metadata the dialog shows the item title alone, and the shoutcast
                    // section is hidden by its empty text.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        // A song title is appended after a blank line. For example, title "Radio"
                        // and song "Tune" give "Radio", an empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status reads as online. Listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        String str = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        str += newLine;
                        str += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        str += newLine;
                        str += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        str += newLine;
                        str += getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        str += newLine;
                        str += getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = str;
                    }
                    // Artist, album and year are cleared so their sections are hidden, and the
                    // scroll offset is reset for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the running lookup: its task and item are dropped.
     */
    void stopRetrievingTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * True for a non-null uri that differs from lastBad7Html, and false for null. With
     * lastBad7Html null, any non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * One listener serves both buttons, and callers switch on which. Back or an outside touch
     * calls the cancel listener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener choiceListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, choiceListener)
            .setNegativeButton(android.R.string.cancel, choiceListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Playback broadcasts are ignored unless the service is playing this screen's list.
            if (isPlayingOurPlaylist()) {
                if ("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.callevio.grpkhtinbf.extra.STATE");
                    intent.getIntExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
                    // The state name must match a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops blinking, and
                        // resets the seek bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (currentTimeBlinker != null && currentTimeView != null) {
                                currentTimeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again because onStop nulls it.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (currentTimeBlinker != null && currentTimeView != null) {
                                currentTimeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }


                            // A stopped player blanks the title unless the title already shows the
                            // "no track" text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reloads the seek bar, which restarts the progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (currentTimeBlinker != null && currentTimeView != null) {
                                currentTimeBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (currentTimeBlinker != null) {
                                currentTimeBlinker.start();
                            }
                            break;
                    }

                    // The rows are redrawn so their state icons follow the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the seek bar and time label. They are skipped while
                    // the seek bar is unresolved.
                    if (seekBar != null) {
                        int curPos = intent.getIntExtra("com.callevio.grpkhtinbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(curPos);
                        setCurrentTime(TimeFormatter.format(curPos));
                    }
                }
                else if ("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackDesc = intent.getStringExtra("com.callevio.grpkhtinbf.extra.NOW_PLAYING_TEXT");
                    // Empty text shows "no track". A stopped service blanks the title instead,
                    // unless it already reads "no track".
                    if (trackDesc == null || trackDesc.length() == 0) {
                        trackDesc = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackDesc = "";
                        }
                    }
                    setTrackTitle(trackDesc);
                }
                else if ("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.callevio.grpkhtinbf.broadcast.ERROR".equals(action)) {
                    String errMsg = intent.getStringExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    private void showRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    private void hideRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /*
        Hands the newly loaded playlist to the service, keeping the service's
        current track selected when it is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist pls) {
        if (audioService != null && pls != null) {
            Playlist lastPlaylist = audioService.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.validate();
                // When the service already holds this screen's current playlist, only the state is
                // copied. Otherwise the new list is handed over only if it matches the service's
                // list.
                if (!lastPlaylist.sameAs(playlist)) {
                    if (!lastPlaylist.matches(pls)) {
                        return;
                    }
                    int lastTrackIndex = lastPlaylist.getCurrentIndex();
                    // When the service list's index is unset or no longer names the service's
                    // current item, that item is searched in the new list by identity and then by
                    // uri. For example, an item found at row 4 makes row 4 current.
                    if (lastTrackIndex == -1 ||
                        !AudioItem.areSame(lastPlaylist.getItem(lastTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            lastTrackIndex = pls.indexOf(audioItem);
                            if (lastTrackIndex == -1) {
                                lastTrackIndex = pls.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            lastTrackIndex = -1;
                        }
                    }

                    if (pls.isValidIndex(lastTrackIndex)) {
                        pls.setCurrentIndex(lastTrackIndex);
                    }
                }
                // The new list takes the service's playback state before the service adopts it.
                pls.playerState = audioService.getState();
            }
            audioService.setPlaylist(pls);
            audioService.playlistChange = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing the old list is decided before playlist is
                // replaced, so the comparison still sees the old list.
                boolean playlistWasPlaying =
                    audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();

                Playlist pls = Audio93812_PlaylistManager.getCurrentPlaylist();
                if (pls != null) {
                    // The manager's list replaces the local one and takes the stored modes. It is
                    // then synced with the service and shown, and a freshly loaded list is saved
                    // back.
                    playlist = pls;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getPlayMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChange = 0;
                    }

                    updateSeekBar();

                    // A paused service restarts the blinking time, which a new adapter does not do
                    // by itself.
                    if (audioService != null && isPlayingOurPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (currentTimeBlinker != null) {
                            currentTimeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A missing or too old saved playlist leads to a full expansion.
                    expandPlaylist();

            }
            else if ("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying =
                    audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getPlayMode();

                // Same adoption as a load, without saving, because the expand intent already asked
                // the manager to save.
                Playlist pls = Audio93812_PlaylistManager.getCurrentPlaylist();
                if (pls != null) {
                    playlist = pls;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getPlayMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChange = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefresh();
            }
            else if ("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // An unknown status name makes valueOf throw. Only ERROR_EXPANDING has a
                    // response: the spinner stops.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager's current playlist must be set before the SAVE intent starts, because the save
     * reads it rather than the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.action.SAVE",
            null,
            this,
            Audio93812_PlaylistManager.class
        );
        intent.putExtra(
            "com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME",
            FILENAME
        );
        Audio93812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds "audio_event" from the activity type: "Audio" is lower-cased and "_event" appended.
     */
    private static String eventName() {
        String activityType = "Audio";
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and player state are stored on every pause, so they survive the process
        // being stopped.
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Looks the label up on first use and sets it if the layout has it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts. For example, title "Song", no
     * album, artist "Band" and year "1999" give "Song (Band, 1999)". A linked item gets its uri
     * appended after a space, an untitled item uses its uri, and with neither the text is empty.
     * The result is wrapped in the "listening to" string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription;
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                itemDescription = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;

                if (isAlbum || isArtist || isYear) {
                    itemDescription += " (";
                    if (isAlbum) {
                        itemDescription += album;
                        if (isArtist) {
                            itemDescription += ", " + artist;
                        }
                        if (isYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (isArtist) {
                        itemDescription += artist;
                        if (isYear) {
                            itemDescription += ", " + year;
                        }
                    } else if (isYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }

                if (item.hasLink()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                itemDescription = item.uri;
            }
            else {
                itemDescription = "";
            }
        }
        else {
            itemDescription = "";
        }

        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * The text is recorded in statusText before the view is touched, so it survives in the saved
     * state even when the view is missing.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(str);
        }
    }

    /**
     * The local index moves first. Playback then starts only when the adapter yields an item at
     * index and the service is present.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistChange = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is dropped so updateSeekBar rewrites the title for the new track.
            titleView = null;
            // This branch runs when audioService is still set but the connection dropped. Binding
            // with the play intent restores the link, and onServiceConnected refreshes the seek
            // bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when a service is present and holds a playlist that matches this screen's list.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The first call creates the adapter with this activity as its listeners, and later calls only
     * swap in the new playlist. The list is then scrolled to the row saved by savePreferences.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio93812
                    )
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsPlaybackSync && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Playback starts from the first track when the service is stopped, or paused on a
                // different list. A service paused on this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                needsPlaybackSync = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * After returning, an expanded playlist is expanded again, and a saved one is reloaded if it
     * is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio93812_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A white background is ignored, keeping the controls' layout color. Other colors repaint
        // the controls bar.
        if (backgroundColor != Color.WHITE) {
            toolbarColor = backgroundColor;
            LinearLayout toolbar = findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    /**
     * White input derives activeColor as the contrast color of the toolbar theme's background, and
     * other input is used as given. inactiveColor is a dimmed blend of background and active
     * color, or equals activeColor when the theme has no toolbar attribute.
     */
    private void applyThemeColors(int inputColor) {
        if (inputColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int themeBackgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId);
                activeColor = ThemeUtils.getContrastColor(themeBackgroundColor);
            }
        }
        else {
            activeColor = inputColor;
        }
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int themeBackgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId);
            inactiveColor = ThemeUtils.getDimmedColor(themeBackgroundColor, activeColor);
        }

        // Playback controls and texts take the active tint. Shuffle and repeat start inactive, and
        // their update methods re-tint them per mode.
        ImageView iconView = findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        iconView = findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable per the navigation helper's check on the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93812_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written only when the manager is not already saving or expanding it.
        if (playlistIsExpandable && !Audio93812_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync task is cancelled so its loop stops early and onPostExecute skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding that was only requested is unbound too, since bindService already registered
        // the connection. Both flags drop so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Each receiver is unregistered and nulled, which lets onStart register a fresh one.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Views are dropped so later updates look them up again. A null seekBar also ends the
        // progress updater's repost chain.
        titleView = null;
        seekBar = null;

        // Any spinner stops, and refreshSpinning is cleared so it does not restart in a new menu.
        hideRefresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under one flag. The playback intent carries the START
        // action and player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                "com.callevio.grpkhtinbf.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts reach AudioServiceReceiver, which acts on them only while this list
        // is the one playing.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.callevio.grpkhtinbf.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET"
            );
            intentFilter.addAction("com.callevio.grpkhtinbf.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
      if (playlistManagerReceiver == null) {
          IntentFilter intentFilter = new IntentFilter(
              "com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_LOADED"
          );
          intentFilter.addAction("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intentFilter.addAction("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intentFilter.addAction("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intentFilter.addAction("com.callevio.grpkhtinbf.Audio93812.PlaylistManager.broadcast.ERROR");
          intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
          playlistManagerReceiver = new PlaylistManagerReceiver();
          if (playlistManagerReceiver != null) {
              registerReceiver(playlistManagerReceiver, intentFilter);
          }
      }
        // DOWNLOADED and ALREADY_IN_CACHE reach AudioCacheServiceReceiver, which plays the row
        // when autoplay was asked.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.callevio.grpkhtinbf.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.callevio.grpkhtinbf.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // The seek bar reflects the current service state right away. It stays disabled until the
        // service plays this list.
        updateSeekBar();
    }

    void updateSeekBar() {
        // The seek bar is looked up on every call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A missing service or a different playing list disables seeking.
            if (audioService == null || !isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                // With a track loaded, the max becomes the duration, and the position and time
                // labels are set. A value of -1 from the service shows "0:00".
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // While playing, the progress updater starts after one second and then reposts
                    // itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is playing. The time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean byUser) {
                        if (byUser) {
                            if (audioService != null) {
                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service has a path for uri and a file exists there. A null or empty uri
     * gives false.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles cache entries with files on disk and with playback. doInBackground returns
     * whether any entry changed, and onPostExecute redraws the rows when it did.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio93812 audio;

        @Override
        protected Object doInBackground(Object... args) {
            Boolean dirty = new Boolean(false);
            if (audio.playlist != null && audio.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoCacheEnabled();

                // With a service present, states are reconciled per track. Without one, only
                // missing files are checked.
                if (audio.audioService != null) {
                    boolean samePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and the
                    // samePlaylist tests below exclude every row from the playback-state updates.
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int n = audio.playlist.size();
                    // The loop checks isCancelled on each step, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        if (audio.cacheService.contains(uri)) {
                            CacheItem cacheItem = audio.cacheService.getItem(uri);

                            // An entry marked cached is marked incomplete when storage is
                            // unavailable or its file is missing. For example, a cached entry with
                            // storage available but no file gets setCompleted false and sets
                            // dirty.
                            if (cacheItem.cached && !(storageAvailable && audio.isCachedFileAvailable(uri))) {
                                audio.cacheService.setCompleted(uri, false);
                                dirty = new Boolean(true);
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto caching on, queued, cacheable, non-live tracks are
                            // downloaded without autoplay.
                            if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    audio.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !isCurrentItem) {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = new Boolean(true);
                                }
                            }
                        }
                        // The remaining steps apply only to the service's current track of this
                        // list.
                        if (!samePlaylist || !isCurrentItem) {
                            continue;
                        }
                        // The current track's entry takes STREAMING, PLAYING or PAUSED from the
                        // service. A stopped service leaves it unchanged.
                        if (audio.audioService.isPlaying()) {
                            if (audio.audioService.isStreaming()) {
                                audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                dirty = new Boolean(true);
                            }
                            else {
                                audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                dirty = new Boolean(true);
                            }
                        }
                        else if (audio.audioService.isPaused()) {
                            audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            dirty = new Boolean(true);
                        }
                    }
                }
                else {
                    int n = audio.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (audio.cacheService.contains(uri) && audio.cacheService.getItem(uri).cached
                            && !(storageAvailable && audio.isCachedFileAvailable(uri))) {
                            audio.cacheService.setCompleted(uri, false);
                            dirty = new Boolean(true);
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            // Rows are redrawn only if something changed and the task was not cancelled.
            if (!isCancelled() && dirty) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    /**
     * Runs once per second while the service plays, moving the seek bar and time label. The chain
     * ends when playback stops, the service goes away, or the seek bar is nulled.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // An unknown position of -1 shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onTrackClick(int index) {
        // A negative index from the adapter is ignored. Otherwise the row starts playing.
        if (index >= 0) {
            playTrack(index);
            Audio93812.eventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index builds no entries, so no menu appears.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Entries use the action as group id and the row index as item id, which
            // onContextItemSelected relies on. The ringtone entry is added only on phones.
            menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneItem && isPhone()) {
            menu.add(SET_AS_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(SET_AS_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(SET_AS_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            menu.add(SHARE_AUDIO_ITEM, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset. OK and cancel both lower
        // showingTrackInfo.
        if (id == TRACKINFO_DIALOG_ID) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }
                )
                .create();
        }
        else if (id == FINDTRACKINFO_DIALOG_ID) {
            // Indeterminate progress dialog for the lookup. Cancelling it cancels the task and
            // removes the dialog, so the next showDialog builds a new one.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(FINDTRACKINFO_DIALOG_ID);
                    }
                }
            });
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each showing and fills the dialog from the trackInfo fields. A missing title
        // shows the "no title" text.
        if (id == TRACKINFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View lineView;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text are shown only when its text is non-empty;
                // otherwise all three are hidden. Album, year, shoutcast and description below
                // follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the view has been laid out with
                        // the new text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == FINDTRACKINFO_DIALOG_ID) {
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams fetch their HTML unless the uri equals lastBad7Html, in which case
                // the no-info runnable is posted without a fetch.
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfo = item;
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new Audio93812HtmlLoadCallback(this, item));
                        trackInfoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{item.uri});
                    }
                    else {
                        handler.post(new Audio93812NoTrackInfoRunnable(this, item));
                    }
                }
                else {
                    gettingTrackInfo = item;
                    TrackInfoCallback callback = new Audio93812TrackInfoLoadedCallback(this, item);
                    // Asset tracks are read through a file descriptor from the app's assets. Other
                    // tracks are loaded from their uri by AudioStreamLoaderTask.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.assetFolder;
                            // Asset tracks live under the playlist's asset folder, if it has one
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio93812TrackInfoFailedRunnable(this));
                            }
                        }
                    }
                    else {
                        AudioStreamLoaderTask loaderTask = new AudioStreamLoaderTask(callback);
                        trackInfoTask = loaderTask;
                        loaderTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // after the current preparation has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(FINDTRACKINFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE, as on devices without
     * telephony, counts as not a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
}
