/*
 * Shows an audio playlist in a RecyclerView, with a bar of transport controls, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio93815_PlaylistManager, whose results arrive as broadcasts handled by
 * PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver broadcasts and
 * a once-a-second progressUpdater, which update the seek bar, time texts, title and play/pause
 * buttons. Shuffle and repeat modes live in a shared preferences file and are copied into both the
 * activity's playlist and the service's playlist. Row context menus set ringtones after
 * WRITE_SETTINGS and storage permission steps, share track text, fetch track info into managed
 * dialogs 2 and 3, and start or drop cache downloads. onStart binds the services and registers the
 * receivers, and onStop releases all of them in turn.
 */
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

public class Audio93815 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.OnContextMenuListener
{
    /**
     * Colour theme id; -1 means unset, so onCreate replaces it with ColorUtils' default, and the
     * share actions use its name as their last fallback text.
     */
    int themeId = -1;

    /**
     * The trackInfo fields hold the values that onPrepareDialog copies into dialog 2;
     * showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across recreation
     * under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be shown; its OK button and cancel clear it, and onCreate
     * uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info description, read from the scroll view when saving
     * state and reapplied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;

    // Analytics
    private static final String ACTIVITY_TYPE = "Audio";

    // Color fields
    private Playlist playlist;
    /**
     * Background colour of the music control bar, set only when onToolbarSwatchReady gets a colour
     * other than -1.
     */
    private int toolbarColor;
    /**
     * Accent colour for the transport icons, title and times; it keeps this default until
     * applyToolbarColors finds a toolbar theme or gets an explicit foreground.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Dimmed colour used to show shuffle and repeat as off; applyToolbarColors derives it from the
     * toolbar background and accentColor.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Last text passed to setTitleText, kept even when no title view exists so it can be saved and
     * restored; the Stopped and NOW_PLAYING_TEXT handlers compare it with the no_track
     * placeholder.
     */
    private String statusText;

    // Preferences
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which context menu entries are added and whether their handlers act;
     * nothing in this class changes them from true.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    // Music
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by playerConnection when the service binds and set back to null only in onDestroy, so it
     * can still refer to the service after onStop unbinds; callers check it for null or go through
     * isPlayingPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds when either is set, so a binding that has not yet connected is
     * released too.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * rather than queueing behind it.
     */
    private Toast toast = null;

    // Cache
    private boolean cacheBound;
    /**
     * Set by cacheConnection; cache actions call it directly when non-null and otherwise send
     * intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    /**
     * Background pass started each time the cache service binds; onStop cancels it so its
     * onPostExecute skips the list refresh.
     */
    private CacheCleanupTask cacheCleanupTask;

    // Blinker
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to post dialog work out of onPrepareDialog and out of lookup
     * callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current time text between visible and invisible, so repeated runs make it
     * blink; the receiver starts the blinker on Preparing, Playing and Stopped and stops it on
     * Paused.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so early runs
            // do nothing.
            if (currentTimeView != null)
            {
                // blinkOn names the state to show on this run; flipping it afterwards makes the
                // next run show the other state.
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Copies the service position into the seek bar and current time, then reposts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop;
     * updateSeekBar and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the time text then shows
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posting on the seek bar ties the loop to that view; when onStop drops the
                    // seekBar reference, the next run finds it null and does not repost.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;

    // AsyncTasks
    TrackInfoTask trackInfoTask;
    /**
     * gettingTrackInfo is the row whose info dialog 3 is fetching and trackInfoTask the lookup
     * running for it; the item is parcelled into saved state so a recreated activity's dialog 3
     * can start the lookup again.
     */
    AudioItem gettingTrackInfo;

    // Uri of the last live stream whose server gave no status page
    volatile String lastBadHtml;

    /**
     * navigationHelper is shared by every instance, and isParentReachable asks it about this
     * activity with the key "material".
     */
    private static boolean sInitialized = true;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();


    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * The superclass gets the parent class names from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * For example, title "Song" with album "Live" and year "1999" gives "Song (Live, 1999)"; a
     * linked item then adds a space and its uri. Without a title only the uri is used, never the
     * details. A null item gives an empty description. The result is always wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String name = item.title;
            // Without a title the text is the uri alone, or empty when there is no uri either, and
            // the album, artist and year are not looked at.
            if (name == null || name.length() == 0)
            {
                name = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    name = item.uri;
                }
            }
            else
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Only fields that are present join the bracket, separated by commas; for example
                // artist "Band" with year "2001" and no album gives "Song (Band, 2001)", and year
                // alone gives "Song (2001)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    name += " (";
                    if (haveAlbum)
                    {
                        name += album;
                        if (haveArtist)
                        {
                            name += ", " + artist;
                        }
                        if (haveYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        name += artist;
                        if (haveYear)
                        {
                            name += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        name += year;
                    }
                    name += ")";
                }

                // A link is added after the bracket, or after the bare title when no details
                // exist, with one space between.
                if (item.hasLink())
                {
                    if (name.length() > 0)
                    {
                        name += " ";
                    }
                    name += item.uri;
                }
            }

            description = name;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Type 1, 2 or 3 means ringtone, notification or alarm; the same numbers serve as the context
     * menu group ids and as the permission request codes that onRequestPermissionsResult switches
     * on. The type and row are stored first so the permission callbacks can finish the job later.
     */
    private void setRingtoneWithPermission(int type, int pos)
    {
        pendingRequestCode = type;
        pendingRequestArg = pos;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a confirm dialog explains the storage request and only its
            // OK button asks the system, passing the stored code so the result arrives as 1, 2 or
            // 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // explain why we need this permission
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // pendingRequestCode still holds the type set on entry, because
                            // nothing clears it until the dialog is answered.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio93815.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            // Cancel, or any other button, drops the pending request so a later
                            // permission result cannot act on a stale row.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside tap drops the pending request the same way as
                // Cancel.
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), click, cancel);
            }
            else
            {
                // ask for permission
                ActivityCompat.requestPermissions(
                    this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Storage access is already granted, so the ringtone is set now; a type outside 1 to 3
            // does nothing.
            switch (type)
            {
                case 1:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(pos, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request has been acted on, so the pending values go back to -1 so no later
            // result repeats it.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * -1 in both means no request is waiting; otherwise the code is a type from 1 to 3 and the
     * argument a playlist row.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Asks the playlist manager to load the saved JSON playlist, giving it the file name and a
     * maximum age in milliseconds; the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent(
            "com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.LOAD",
            null,
            this,
            Audio93815_PlaylistManager.class);

        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", "Audio93815_playlist.json");
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds the controls, restores saved state, then picks how the playlist is obtained: an
     * expandable playlist is loaded by the manager, a plain one is built here from resources, and
     * if the manager is already busy the activity waits for its broadcast. Colours and ads are set
     * up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio93815_activity_title);

        // The control bar is inflated from a stub into the layout; NO_ID keeps the id the inflated
        // root has in its own layout instead of giving it the stub's inflated id.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons are kept in fields because updatePlayButtons toggles their
        // visibility often; the other buttons only need their click listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the next calls use the view without a null
        // check.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A theme id set before onCreate is kept; only -1 is replaced.
        if (themeId == -1)
        {
            themeId = ColorUtils.getDefaultColorId(this);
        }

        // restore state from saved instance state
        boolean haveTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // spelling of "LastBad7Html".
        if (savedInstanceState != null)
        {
            // retrieve view state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // Any pending or shown track info counts, so a lookup that was running when the
            // activity was recreated also forces a fresh load below.
            haveTrackInfo = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            // These restore the refresh spinner state, so a spinner requested before recreation is
            // shown again once the options menu exists.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        // When the manager is neither loading nor expanding, expandability is worked out from the
        // track type and file arrays, and the playlist comes from the manager or from resources
        // accordingly.
        if (!Audio93815_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio93815_track_types,
                R.array.Audio93815_track_files);

            if (playlistExpandable)
            {
                // Expandable playlists keep the refresh menu item; for example, with a track info
                // dialog open the age limit is 0, so the saved list is not reused and a new one is
                // loaded.
                needRefreshAction = true;
                // The age limit is 0 when track info is pending; otherwise it is one day.
                loadPlaylist((showingTrackInfo || haveTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the shuffle and repeat modes read from the shared preferences, and shown at
                // once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio93815/playlist_526645_550641_93815";
                Playlist.Builder resourceBuilder = builder.fromResources(
                    this,
                    R.array.Audio93815_track_files,
                    R.array.Audio93815_track_titles,
                    R.array.Audio93815_track_descriptions,
                    R.array.Audio93815_track_types);
                resourceBuilder.type = Playlist.Type.AUTOMATIC;
                resourceBuilder.playMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }
        else
        {
            // The manager is still busy from an earlier instance, so its broadcast will deliver
            // the playlist; only on a fresh start is expandability recomputed here, since
            // otherwise the restored value stands.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio93815_track_types,
                    R.array.Audio93815_track_files);
                needRefreshAction = playlistExpandable;
            }
            // startRefreshAnimation only records the request when the menu item does not exist
            // yet, and onCreateOptionsMenu then shows it.
            if (Audio93815_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // to control music playback volume with music control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load ads
        {
            // AdManager fills contentAdLayout; the shown code does nothing else with ads here.
            LinearLayout adLayout = findViewById(R.id.contentAdLayout);
            AdManager.loadAd(this, adLayout);
        }

        // determine rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // rotation keeps -1 when no default display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real foreground.
        applyToolbarColors(-1);
    }

    /**
     * Works out accentColor, from the given foreground or from a contrast colour against the
     * toolbar theme background, then iconColor as a dimmed colour from that background and the
     * accent, and tints every control. Shuffle and repeat get iconColor, the off look;
     * updateShuffleIcon and updateRepeatIcon switch them to the accent when a mode is on.
     */
    private void applyToolbarColors(int foreground)
    {
        // apply toolbar colors to various controls; -1 means use the toolbar theme's color
        if (foreground == -1)
        {
            // With no toolbar theme attribute the accent keeps its earlier value, which on the
            // first call is the field's default.
            int attributes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attributes != 0)
                accentColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, attributes));
        }
        else
        {
            accentColor = foreground;
        }
        // iconColor starts equal to the accent and stays so when no toolbar theme exists;
        // otherwise the next lines dim it.
        iconColor = accentColor;

        int attributes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attributes != 0)
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, attributes), accentColor);

        // Each control is looked up again and skipped when the layout lacks it, so the method is
        // safe to run before or after the control bar is inflated.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted as off here; the icon updaters after binding or a playlist
        // load tint them with the accent when their mode is on.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Records the text before touching any view, so statusText reflects the latest status even
     * when the title view is missing; titleView is looked up lazily and is set back to null by
     * playTrack and onStop to force a fresh lookup.
     */
    private void setTitleText(String s)
    {
        statusText = s;
        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(s);
        }
    }

    /**
     * currentTimeView is found on first use; the blinker relies on this field, so it blinks only
     * after some time text has been set.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(s);
        }
    }

    /**
     * Same lazy lookup as the current time, for the total duration text.
     */
    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(s);
        }
    }

    /**
     * Moves the activity's playlist to the row, then, when the adapter has that row and the
     * service is known, gives the service this playlist and sends a play intent with TRACK_INDEX.
     * With no service nothing plays, though the playlist index has already changed.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // The adapter is read without a null check on recyclerView, so this needs onCreate to have
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                // Clearing playlistChange and the resume request makes the service start the
                // chosen track rather than resume an earlier one.
                audioService.playlistChange = 0;
                audioService.setResumeRequested(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", index);
                startService(intent);

                // reset title
                titleView = null;
                // After onStop unbinds, audioService can still be set while serviceBound is false,
                // so the play intent is also used to bind again; when bound, the seek bar is
                // refreshed at once.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's private preferences; refreshAdapter reads listIndex back to scroll the list to
     * where it was.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, returned when no row is fully visible, is stored as 0 so the restore
            // scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or the refresh begins.
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Lowercases the activity type and adds a suffix, so "Audio" gives "audio_event".
     */
    private static String eventName()
    {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Before Android M no runtime write-settings grant exists, so this is always true there and
     * only Settings.System.canWrite decides from M on.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a device reporting PHONE_TYPE_NONE is
     * treated as having none, which hides the ringtone entry and blocks ringtone setting.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages; any type other than the
     * three throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int which)
    {
        String name;
        switch (which)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return name;
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones only, telephony, and shows a toast for the first that fails. Otherwise it
     * hands the item, its asset folder and the type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int pos, int which)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range row gives a null item and the could-not-get-item toast rather
                // than an exception.
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null)
                {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the sound type.
                    if (item.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The item is sent as an extra with the asset folder, so the service can
                        // locate asset-based tracks under that folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(which)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The refresh action item, kept only while needRefreshAction holds; the spinner methods skip
     * it when null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Expanding the refresh item's action view shows its progress view; without the item the
     * request is kept for when the menu is created.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any deferred request too, so a spinner asked for earlier is not shown once the menu
     * appears.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * pendingRefresh makes refreshAdapter and onServiceConnected start track 0; onCreate clears
     * it.
     */
    private boolean pendingRefresh;
    /**
     * Set when the system retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track types need the playlist manager; it decides whether onStop saves and
     * onRestart reloads or expands the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Enables the seek bar only when the bound service is playing this playlist, sets its maximum
     * to the track duration, copies in the position and times, starts the progress loop while
     * playing, hooks user seeks to the service and updates the play buttons. Otherwise the bar is
     * just disabled.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up on every call because onStop sets the field back to null.
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                // With no track loaded the bar shows 0 and keeps its old maximum.
                if (audioService.isTrackLoaded())
                {
                    // The maximum is the duration, so positions from getCurrentPosition map straight onto
                    // progress.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only after it has been reset to
                    // null, so an error or status text set since then is not overwritten.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    {
                        // As in progressUpdater, a position of -1 shows 0 with a 0:00 time.
                        final int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    {
                        final int duration = audioService.getDuration();
                        if (duration != -1)
                        {
                            setTotalTimeText(TimeFormatter.format(duration));
                        }
                        else
                        {
                            setTotalTimeText("0:00");
                        }
                    }
                    // Starts the once-a-second refresh only while the service is playing; a paused
                    // track shows a fixed position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call, so the latest one always reads the current
                // audioService field.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Programmatic setProgress calls report fromUser false, so only a drag
                        // seeks the service and the progress updates never loop back into seekTo.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // When the service is playing another playlist the drag only moves
                                // the time text.
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Reaching here means the service is playing this playlist, so the buttons follow
                // the service's isPlaying.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // A disabled bar keeps whatever progress it last showed.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static holder, then sends SAVE with the
     * file name; the holder must be set before the intent so the manager finds the list to write.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
                "com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.SAVE",
                null, this, Audio93815_PlaylistManager.class);

        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", "Audio93815_playlist.json");

        // The static slot is shared with expandPlaylist and with the manager's load results.
        Audio93815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Publishes a new, empty playlist carrying the name, the current modes and this class name,
     * then asks the manager to expand it from the four resource array ids and save it afterwards,
     * and shows the refresh spinner until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.callevio.grpkhtinbf.Audio93815.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio93815_PlaylistManager.class);

        // The empty shell is built before the intent so the manager finds it in its static slot.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio93815/playlist_526645_550641_93815";
        builder.type = Playlist.Type.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio93815_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids rather than contents are sent, so the manager reads the arrays itself.
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93815_track_files);
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93815_track_titles);
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93815_track_descriptions);
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93815_track_types);
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", "Audio93815_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the EXPANDED handler does not call savePlaylist itself,
        // unlike the LOADED handler.
        intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Started last so the spinner appears only after the request has gone out.
        startRefreshAnimation();
    }

    /**
     * Installs a PlaylistAdapter with this activity as all three listeners on the first call and
     * afterwards only swaps in the playlist, scrolls to the row saved by savePlaylistState, and
     * handles a pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and reused; later playlist loads only replace its
            // playlist.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio93815));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls to the saved row, or to 0 when none was saved.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // For example, with the service stopped, or paused on a different playlist, track 0 of
            // this playlist starts; if the service is paused on this same playlist, nothing is
            // started and the flag is still cleared.
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }

    }

    /**
     * Nothing is restored here; onCreate reads all the activity's own values from the bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Supplies audio_main as the content layout; onCreate's lookups such as the recycler and the
     * music_controls stub need its ids.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Reads REPEAT_MODE from the preferences file shared by the audio activities, with OFF as the
     * default; the fallback to the playlist, then the service, then OFF applies only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.callevio.grpkhtinbf.AudioActivity",
                MODE_PRIVATE);
        // valueOf throws on a stored name that is not a RepeatMode constant.
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the same
     * fallback chain when preferences are null.
     */
    private Playlist.PlayMode getShuffleMode()
    {
        Playlist.PlayMode mode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.callevio.grpkhtinbf.AudioActivity",
            MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            mode = Playlist.PlayMode.valueOf(
                sharedPrefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.PlayMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlayMode();
            }
            else
            {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the play mode to the activity's playlist and to the service's playlist, reshuffling
     * on SHUFFLE, then updates the icon, stores the mode for other audio activities and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.PlayMode playMode, String msg)
    {
        // Switching to SHUFFLE reshuffles every time, so picking it again gives a new order.
        if (playlist != null)
        {
            playlist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        // The service's playlist is changed too, so the order it plays follows the new mode
        // without a new play request.
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE)
            {
                // Shuffle the service copy unless it already holds the same tracks
                boolean haveShuffledList = playlist != null
                        && servicePlaylist.hasSameOrder(playlist);
                if (!haveShuffledList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update icon
        updateShuffleIcon(playMode);

        // Update shuffle mode in preferences for switching activities
        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.callevio.grpkhtinbf.AudioActivity",
            MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE tints the icon with the accent to show it is on; any other mode resets the plain
     * shuffle drawable and dims it with iconColor.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode)
    {
        ImageView imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // Only the off branch sets the drawable, so the on state keeps whatever drawable the
            // view already holds.
            if (playMode == Playlist.PlayMode.SHUFFLE)
            {
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Shows repeat-one for ONE_TRACK and the plain repeat drawable otherwise; ONE_TRACK and
     * ALL_TRACKS use the accent, OFF uses the dimmed iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // switch on a null mode would throw, but both getters always return a mode.
            switch (repeatMode)
            {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the activity's playlist, the icon and the shared preference,
     * so every reader sees the same mode; the message is shown only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPrefs = getSharedPreferences(
            "com.callevio.grpkhtinbf.AudioActivity",
            MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Display rotation read in onCreate; it stays -1 when no default display is available.
     */
    private int rotation = -1;

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged; the foreground still goes
     * to applyToolbarColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foreground)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout bottomGroup = findViewById(R.id.music_controls);
            if (bottomGroup != null)
                bottomGroup.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(foreground);
    }

    /**
     * Builds the per-row menu only for a valid row. Each entry's item id is the row position and
     * its group id the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, which
     * onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item, using the item's title as
                // the menu header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is hidden on devices without telephony, matching the check in
            // setRingtoneFromItem.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ignores null or empty text; otherwise shows the text in the one reused toast.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; the
     * cancel listener covers back and outside taps, which fire no button.
     */
    private void showConfirmDialog(String msg,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Handles refresh, share, go-to-track, stop, shuffle and repeat items; ourItem decides whether
     * the superclass also gets the item, so items left false fall through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        final int id = item.getItemId();

        boolean ourItem = false;
        switch (id)
        {
            // The scroll position is saved before expansion, so refreshAdapter can scroll back
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                ourItem = true;
                break;

            // For example, with "Song" loaded from a linked item the text is listening_to filled
            // with "Song", a space and the uri.
            case R.id.share:
            {
                String prompt = "";
                String title = "";
                // The share text is the service's title, skipped when it is the no-track
                // placeholder, plus the uri for linked tracks. With no media it describes the
                // playlist's current item. With neither it names the theme.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        prompt = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasLink())
                    {
                        if (prompt.length() > 0)
                        {
                            prompt += " ";
                        }
                        prompt += audioItem.uri;
                    }
                }
                else
                {
                    // Without a loaded track, the playlist's current row is described instead, if
                    // it has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        prompt = describeItem(playlist.getCurrentItem());
                    }
                }
                // With no track and no current row, the text names the colour theme.
                if (prompt.length() == 0)
                {
                    prompt = getString(R.string.listening_to, ColorUtils.getName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, prompt);
                startActivity(sendIntent);
                ourItem = true;
            }
            break;

            // Only a no-current-track toast is shown for this item.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ourItem = true;
            }
            break;

            // Stop is sent only when the service is known, but the item counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio93815.this, audioService.getClass());
                    startService(intent);
                }
                ourItem = true;
                break;

            // The shuffle items leave ourItem false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                break;

            // Repeat items act and count as handled only when a playlist exists; otherwise they go
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ourItem = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ourItem = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ourItem = true;
                }
                break;

            default:
                break;
        }
        // Items this class did not claim go to the superclass.
        return ourItem || super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the audio options menu, pins share as an action with its icon or removes it, keeps
     * or removes the refresh item by needRefreshAction, and replays a deferred spinner request;
     * the superclass's three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareInMenu is always true here, so the share item is shown as an action rather than
        // removed.
        if (shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The item is remembered only when it stays in the menu, so the spinner methods never
        // touch a removed item.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The false argument goes to the superclass's own overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the radio item for the stored shuffle mode and the one for the
     * stored repeat mode are checked, so the menu follows changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;

        // Shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int id = getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat off is preselected, so OFF and any unknown mode check it.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                    case OFF:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Group ids 1 to 4 and 6 come from onCreateTrackContextMenu, and the PlaylistAdapter constants
     * from the adapter's own row menus; every listed group counts as handled, while unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        // The menu item id carries the row position set by onCreateTrackContextMenu, and the group id
        // selects the action. An id of -1 goes to the superclass.
        int position = item.getItemId();
        if (position != -1)
        {
            // For groups 1 to 3, on Android M and later without write-settings permission the
            // request first goes through requestWriteSettingsPermission; onActivityResult then
            // resumes it through setRingtoneWithPermission.
            switch (item.getGroupId())
            {
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        // The group number is passed on as the ringtone type, so groups 1, 2 and 3
                        // set the ringtone, notification and alarm sound.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                }

                // Shares the row's describeItem text, or shows an error toast when there is no
                // playlist or no item at that row.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                String description = describeItem(audioItem);

                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, ColorUtils.getName(this, themeId));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Stores the row as gettingTrackInfo and shows dialog 3; onPrepareDialog then
                // starts the lookup for that item.
                case 6:
                {
                    // Since playlist is loaded asynchronously, we may still be trying to load
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.source.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                // Downloads a cacheable, non-live row with autoplay: through the bound service
                // when available, else by intent to AudioCacheService; AudioCacheServiceReceiver
                // then plays the row when the download broadcast carries AUTOPLAY.
                case PlaylistAdapter.CACHE_ITEM:
                {
                    // Since playlist is loaded asynchronously, we may still be trying to load
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            // The bound call's last argument matches the autoplay extra sent in
                            // the intent path.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", true);
                                startService(intent);

                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                // Same as the cache-and-play case but with autoplay false, so the row is only
                // queued for caching.
                case PlaylistAdapter.ADD_ITEM_TO_CACHE:
                {
                    // Since playlist is loaded asynchronously, we may still be trying to load
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                case PlaylistAdapter.EVICT_ITEM_FROM_CACHE:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Play and resume both go through playTrack, which also binds the service if
                // needed.
                case PlaylistAdapter.PLAY_TRACK:
                {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case PlaylistAdapter.RESUME_TRACK:
                {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pause and stop act only when the service is on this playlist and the row is its
                // current track; other rows are ignored.
                case PlaylistAdapter.PAUSE_TRACK:
                {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playlistChange = 0;
                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case PlaylistAdapter.STOP_TRACK:
                {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                    {
                        audioService.playlistChange = 0;
                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                // Rewinds the row; see the comment below for the cases.
                case PlaylistAdapter.RESTART_TRACK:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // On the playing list the track is rewound to 0 and its saved position set
                        // to 0. On another list only the position changes. Without a cache service
                        // and off the playing list, nothing changes and the list is not redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position))
                        {
                            audioService.playlistChange = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            changed = true;
                        }

                        // A redraw lets the rows show the new saved position or state.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Deletes the row's cached file, through the bound service or by a DELETE intent
                // when unbound.
                case PlaylistAdapter.DELETE_FILE_FROM_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFromCache(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Returning here skips setting handled, so unknown groups get the superclass's
                // answer.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the four receivers each
     * guarded by a null check, and refreshes the seek bar; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // load preference value for player type
        playerType = PodcastPreferences.getPlayerType(this);

        // The guard covers both binds, so the cache service is bound again only when the player is
        // neither bound nor binding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 goes with the bind intent, and
            // onServiceConnected fills audioService.
            Intent intent = new Intent("com.callevio.grpkhtinbf.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED");
            filter.addAction("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED");
            filter.addAction("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED");
            filter.addAction("com.callevio.grpkhtinbf.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        // The ringtone receiver listens for SetRingtoneService's success and error actions.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.callevio.grpkhtinbf.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // The playlist receiver listens for the manager's load, not-loaded, saved, expanded and
        // error broadcasts.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // The cache receiver needs the DOWNLOADED and ALREADY_IN_CACHE broadcasts to autoplay a
        // requested row.
        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.callevio.grpkhtinbf.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Usually the service is not yet connected here, so the bar is disabled until
        // onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * True only when bound and the service's playlist matches this one; most controls depend on
     * it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean same = false;
        if (audioService != null && playlist != null)
        {
            same = playlist.matches(audioService.getPlaylist());
        }
        return same;
    }

    /**
     * Pause is shown only when the caller reports activity and the service is on this playlist;
     * otherwise play is shown, so for example another activity's playlist playing leaves this play
     * button visible.
     */
    private void updatePlayButtons(boolean active)
    {
        // isPlayingPlaylist also checks that the service is known, so a null service always shows
        // play.
        boolean playActive = active && isPlayingPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds both services, unregisters every receiver and forgets the cached
     * title view and seek bar.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving first, while the playlist and service are still in place, lets the manager write
        // the current list and index.
        if (playlistExpandable)
        {
            if (!Audio93815_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling with interruption also makes the task's onPostExecute skip its list refresh.
        if (cacheCleanupTask != null)
        {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // audioService is left set after unbinding, which playTrack uses to rebind when the user
        // plays again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Only the bound flag is checked for the cache, so a cache bind that never connected is
        // not unbound here.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These two views are looked up again on the next use; the time text views are kept.
        titleView = null;
        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * Saves the scroll position and current track each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; the value itself comes
     * from the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists act here; the manager's last status picks between expanding again
     * and reloading the saved file.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After an expansion the playlist is expanded again. A saved playlist is reloaded with a
        // one-day age limit.
        if (playlistExpandable)
        {
            // AdManager is resumed only for expandable playlists.
            AdManager.resume();

            PlaylistStatus status = Audio93815_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any running track info lookup and forgets the service, so posted work after
     * destruction finds no task, item or service.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        // The service is not unbound here; onStop has already done that.
        audioService = null;
    }

    /**
     * Writes every value onCreate reads back; the keys must stay identical on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // always call superclass so it can save view hierarchy
        super.onSaveInstanceState(outState);

        // save view state
        if (gettingTrackInfo != null)
        {
            // The item is written only when a lookup is pending, so onCreate reads null otherwise.
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saving the spinner request lets a recreated activity show the spinner once its menu is
        // built.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates managed dialog 2, the track info view, and dialog 3, an indeterminate progress
     * dialog; the system reuses each until removeDialog, and onPrepareDialog fills or starts them
     * on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: // track info
            {
                // Inflate track info layout
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Use the Builder class for convenient dialog construction
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clearing the flag stops a recreated activity from showing the dialog
                        // again.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };
                // The dialog is cancelable, so back or an outside tap runs the cancel listener.
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            }
            break;

            // Dialog 3 stays up while the lookup runs; showTrackInfo or a failure runnable removes
            // it.
            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running lookup is cancelled and forgotten; removing the dialog
                        // makes the next show create and prepare a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, copies the stored track info into its views and hides each optional section
     * that is empty. For dialog 3, starts the lookup that matches the item: an HTML status fetch
     * for live streams, an asset reader for packaged tracks, or a stream loader otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // prepare dialog
        super.onPrepareDialog(id, dialog);

        if (id == 2) // track info
        {
            // Without showingTrackInfo the views keep what they showed last time.
            if (showingTrackInfo && trackInfoView != null)
            {
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows track_has_no_title instead of blank text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional field shows or hides its heading, divider and text together; for
                // example a blank artist hides all three, so no empty section remains.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                // The description is the only field that restores the scroll offset, since only it
                // sits in the scrolling area.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // scrollTo is posted so it runs after the dialog is laid out; scrolling
                        // before the text has a height would have no effect.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // A null item, for example after a cancel that cleared it, makes the dialog remove
            // itself.
            if (gettingTrackInfo != null)
            {
                String path = gettingTrackInfo.uri;
                // Live streams have no file tags, so their info comes from the server's status
                // page.
                if (gettingTrackInfo.source.isLiveStream())
                {
                    // For a live stream whose path equals lastBadHtml, no HtmlFetchTask runs; the empty
                    // info is shown at once.
                    if (hasNewHtml(path))
                    {
                        this.gettingTrackInfo = gettingTrackInfo;
                        HtmlLoadCallback htmlCallback = new HtmlLoadCallback(this, gettingTrackInfo);
                        HtmlFetchTask trackInfoTask = new HtmlFetchTask(htmlCallback);
                        this.trackInfoTask = trackInfoTask;
                        trackInfoTask.execute(path);
                    }
                    else
                    {
                        // Posting runs the empty result after onPrepareDialog returns, so
                        // removeDialog is not called while the dialog is being prepared.
                        handler.post(new NoTrackInfoRunnable(this, gettingTrackInfo));
                    }
                }
                else
                {
                    // For files, TrackInfoLoadedCallback receives the tags read by whichever task
                    // runs next.
                    this.gettingTrackInfo = gettingTrackInfo;
                    TrackInfoLoadedCallback trackInfoCallback = new TrackInfoLoadedCallback(this, gettingTrackInfo);
                    // Asset paths are relative to playlist.assetFolder; for example, folder "music"
                    // with path "a.mp3" opens "music/a.mp3". A null or empty folder uses the path
                    // unchanged. playlist must be non-null here.
                    if (gettingTrackInfo.isAsset())
                    {
                        AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(trackInfoCallback);
                        this.trackInfoTask = trackInfoTask;
                        try
                        {
                            String asset = path;
                            String folder = playlist.assetFolder;
                            if (folder != null && !"".equals(folder))
                            {
                                asset = folder + "/" + asset;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            trackInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // On failure both steps are posted, so removeDialog and the failure
                            // message run after onPrepareDialog returns, not inside it.
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;

                            if (handler != null)
                            {
                                handler.post(new TrackInfoFailedRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        // Non-asset files are read from their path by AudioStreamLoaderTask.
                        AudioStreamLoaderTask streamTask = new AudioStreamLoaderTask(trackInfoCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(path);
                    }
                }
            }
            else
            {
                // Posted for the same reason as the other removals: the dialog must not be removed
                // during its own preparation.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Any non-null path that differs from lastBadHtml counts as new; a null path never does.
     */
    boolean hasNewHtml(String path)
    {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * May be called from the lookup task listeners. It clears the task fields at once and posts
     * all UI work to the handler. A null metadata, or the shared empty instance, gives a
     * title-only dialog with a blank station block.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        // The fields are cleared at once, on the calling thread, so the lookup counts as finished
        // even before the posted UI work runs.
        trackInfoTask = null;
        gettingTrackInfo = null;

        // Update dialog UI from UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed before dialog 2 is shown.
                    removeDialog(3);
                    // This is an identity comparison: only the exact object returned by
                    // TrackMetadata.empty() counts as empty.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        // The platform line separator joins the title and station lines.
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = metadata.getSongTitle();
                        if (songTitle.length() > 0)
                        {
                            // For example, title "Radio One" with song title "Jazz" becomes "Radio
                            // One", two line breaks, then "Jazz".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // For example, a non-zero status gives the online line followed by lines
                        // for current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, five lines in all; status 0 gives the offline line first.
                        trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results have no artist, album or year, so those sections are blanked
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the server.
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Every field is set before showDialog, since onPrepareDialog reads them when
                    // the dialog appears.
                    showDialog(2); // shows new values
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the running lookup: its task and item are dropped.
     */
    void removeRefreshingTrackInfoCallback()
    {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * Completes the values of a new track-info dialog: like showTrackInfo's, it opens scrolled to
     * the top.
     */
    void populateTrackInfoValues()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Refreshes the track title and the times in the control bar from the service.
     */
    void updateActionBarTitleAndTime()
    {
        updateSeekBar();
    }

    // Keeps the service's current track when the reloaded playlist matches the one it is playing
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Acts only when the service is bound and a new playlist exists. Every path that gets past
        // the early return below ends with the service holding newPlaylist and playlistChange set to
        // 0.
        if (audioService != null && newPlaylist != null)
        {
            // A service with no playlist skips all matching and simply receives the new one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();

                // When the service already holds the activity's current playlist instance, it is
                // swapped for the new list without carrying over an index.
                if (!servicePlaylist.sameAs(playlist))
                {
                    // A service playing an unrelated playlist is left alone, and nothing below
                    // runs.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or no longer points at the item it is playing,
                    // the playing item is looked up in the new list, first as the same item, then
                    // by uri; for example an item at row 4 in the old list and row 2 in the new
                    // one gives index 2.
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 is not valid, so the new list keeps its own current row.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied, so the new list reports the same playing, paused
                // or stopped state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list replaces the service's playlist, and playlistChange is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistChange = 0;
        }
    }

    /**
     * Tapping a row plays it; negative positions from the adapter are ignored.
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position >= 0)
        {
            // Play track in list
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Handles the control bar buttons: play, pause and stop go to the service; prev and next go to
     * the service when it is playing this playlist, else they move the playlist's own selection;
     * shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service first, so the service plays this
                    // activity's list even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playlistChange = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The current index of the playlist, or 0 without a playlist, picks the track.
                    intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    // set player type preference value
                    intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                // Pause and stop need no playlist check; they act on whatever the service is
                // playing.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingPlaylist being true also means audioService is non-null.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    // Without this playlist playing, only the selection moves and the list is
                    // redrawn to show it.
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.PlayMode playMode = getShuffleMode();
                if (playMode == Playlist.PlayMode.SEQUENTIAL)
                {
                    this.setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    this.setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a message for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR actions; it is registered in onStart
     * and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.callevio.grpkhtinbf.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Null when not registered; onStart creates it and onStop clears it.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Null outside the started state, like the other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /** A download asked with autoplay (DOWNLOADED or ALREADY_IN_CACHE) plays its row of this playlist. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (playlist != null && intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false))
            {
                // A uri not in this playlist gives a negative index, and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI"));
                if (index >= 0)
                    playTrack(index);
            }
        }
    }

    /**
     * Runs in the background after the cache service binds and brings the cache entries of this
     * playlist's rows into line with the files on disk and the service's playback state;
     * onPostExecute redraws the list when any entry changed.
     */
    final class CacheCleanupTask extends AsyncTask<Void, Object, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio93815 activity;

        @Override
        protected Boolean doInBackground(Void[] params)
        {
            // Without a playlist or cache service there is nothing to reconcile, and false skips
            // the redraw.
            boolean changed = false;
            if (activity.playlist == null || activity.cacheService == null)
            {
                return changed;
            }

            // When storage is unavailable, cleanup is false, so every cached entry below is marked
            // not completed even if its file exists.
            boolean cleanup = CacheSettings.isStorageAvailable();
            boolean autoDownload = CacheSettings.isAutoCacheEnabled();

            // With the service known, playback state is reconciled too; the else branch checks
            // only files.
            if (activity.audioService != null)
            {
                boolean inPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                // When the service is on another playlist, the empty item matches no row, so no
                // row counts as current.
                AudioItem audioItem = inPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        // isCurrent marks the row the service is playing in this playlist.
                        boolean isCurrent = item.isSameItem(audioItem);

                        // Only rows with a cache entry are checked for files and stale states.
                        if (activity.cacheService.contains(uri))
                        {
                            // Remove pinned entries whose cached file is gone
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (!(cleanup && activity.cacheService != null && uri != null && uri.length() > 0 &&
                                        new File(activity.cacheService.getPath(uri)).exists()))
                                {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            }

                            // Run cache and update cache state
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED entry starts downloading only when auto-caching is on and
                            // the item is cacheable and not live.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.source.isLiveStream())
                                    activity.cacheService.download(item.uri, false, false);
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING entry that is not the current track is
                                // left over from earlier playback, so it is reset to STOPPED.
                                if (!inPlaylist || !isCurrent)
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // Update cache state for current item
                        if (inPlaylist && isCurrent)
                        {
                            // The current row's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; a stopped service leaves it
                            // unchanged.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a service only missing or inaccessible files are handled, by clearing
                // the completed mark.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++)
                {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null)
                    {
                        String uri = item.uri;
                        if (activity.cacheService.contains(uri) &&
                                activity.cacheService.getItem(uri).cached)
                        {
                            if (!(cleanup && activity.cacheService != null &&
                                    uri != null && uri.length() > 0 &&
                                    new File(activity.cacheService.getPath(uri)).exists()))
                            {
                                // Remove pinned entries whose cached file is gone
                                activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // True when any entry changed, which tells onPostExecute to redraw.
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so it may touch the adapter.
         */
        @Override
        protected void onPostExecute(final Boolean changed)
        {
            // A cancelled task, as after onStop, does not redraw.
            if (!isCancelled() && changed)
            {
                // Update list from UI thread
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns the service's broadcasts into UI updates; every broadcast is ignored unless the
     * service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // The check runs first, so broadcasts about another activity's playlist never change
            // this screen.
            if (isPlayingPlaylist())
            {
                if ("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateString = intent.getStringExtra("com.callevio.grpkhtinbf.extra.STATE");
                    intent.getIntExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or names no PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state)
                    {
                        // Preparing shows the new title, switches to the pause button, starts the
                        // time blinking and resets progress to 0:00.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTitleText(audioService.getNowPlayingText());

                            updatePlayButtons(true);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        break;

                        // Playing refreshes the whole seek bar, which also restarts the progress
                        // loop, and starts blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayButtons(true);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Stopped resets progress and shows play; the title is cleared unless it
                        // already shows the no-track placeholder.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinker.start();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            // For example, a title "Song" is cleared to empty, while the no_track
                            // text stays.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTitleText("");
                            }
                            break;

                        // Paused stops the blinker and shows the play button; progress stays where
                        // it was.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinker != null)
                                blinker.stop();
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so the rows show their new play state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.callevio.grpkhtinbf.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An empty now-playing text shows the no_track placeholder; while stopped, any
                    // other text is blanked unless the title already shows the placeholder.
                    String nowPlayingText = intent.getStringExtra("com.callevio.grpkhtinbf.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTitleText(nowPlayingText);
                }
                else if ("com.callevio.grpkhtinbf.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE");
                    // A null error message leaves the title as it was.
                    if (errorMessage != null)
                    {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Null outside the started state; onStart creates it and onStop clears it.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Handles the playlist manager's results: a load or expansion replaces the activity's playlist
     * and updates the service, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service only if it has none or plays this one
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The modes are read before the swap and then copied onto the new list, so the
                // stored preferences replace whatever modes the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                // The manager returns the list through the same static slot savePlaylist and
                // expandPlaylist fill.
                Playlist newPlaylist = Audio93815_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    // The service is updated before the adapter refresh, so the pending-refresh
                    // check in refreshAdapter compares against the service's new list.
                    updateServicePlaylist(playlist);

                    // Update list in adapter
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager, which stores the modes
                    // just applied.
                    savePlaylist();
                    // isPlaying was worked out before the swap, so a service that had no playlist
                    // or was playing the old list gets the new one.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChange = 0;
                    }
                    updateSeekBar();

                    // A paused service stops the blinker, so the time text stays visible.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.stop();
                    }
                }
            }

            else if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports no usable saved list, the playlist is expanded from the
                // resources instead.
                expandPlaylist();
            }

            else if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the load case except the save, which the manager already did
                // because of SAVE_AFTER_EXPANDING.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode playMode = getShuffleMode();
                Playlist newPlaylist = Audio93815_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playMode;
                    updateServicePlaylist(playlist);

                    // Update list in adapter
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // As in the load case, the list goes to the service only if the service had
                    // none or was playing the old list.
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistChange = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }

            else if ("com.callevio.grpkhtinbf.Audio93815.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A status name that is not a PlaylistStatus constant makes valueOf throw.
                String statusString = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only expansion errors need handling here, to end the spinner; other
                        // error statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Remembers the ringtone request and asks the user to allow system settings writes; OK opens
     * the system screen for this app with request code 50, and onActivityResult resumes the
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pos)
    {
        // Stored before the dialog, so onActivityResult knows which type and row to finish.
        pendingRequestCode = requestCode;
        pendingRequestArg = pos;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package uri opens the write-settings screen on this app's own entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.callevio.grpkhtinbf"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    // Declining drops the pending request, like setRingtoneWithPermission's
                    // rationale dialog.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), click, cancel);
    }

    /**
     * Code 50 is the return from the write-settings screen; the request resumes only if permission
     * is now granted and a request is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes go straight to the superclass.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The resumed request may still need the storage permission, which
                // setRingtoneWithPermission asks for next.
                if (pendingRequestCode != -1 && pendingRequestArg != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            }
            else
            {
                // Permission still refused, so the pending request is dropped.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the storage requests made by setRingtoneWithPermission; a grant sets the
     * matching sound for the row in pendingRequestArg.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array means the request was cancelled, so nothing is set.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not, including codes passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    // Service communication

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service; the cast needs the AudioService binder
            // type.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            // serviceBinding is not cleared here; onStop resets both flags.
            serviceBound = true;
            updateSeekBar();
            // A paused service stops the blinker at once, so the time text stays visible.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                    blinker.stop();
            }

            // If audio service playlist is empty, set it; if it is ours, adopt it
            if (playlist != null && audioService != null)
            {
                // An empty service receives this playlist; a service playing a matching playlist
                // has its instance adopted instead, so both sides share one object.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistChange = 0;
                    audioService.setResumeRequested(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // After adopting the service's instance, the sameAs check in
                    // updateServicePlaylist holds, and the adapter shows the list the service
                    // advances.
                    playlist = servicePlaylist;
                    // After adopting the service's instance, the sameAs check in
                    // updateServicePlaylist holds, and the adapter shows the list the service
                    // advances.
                    audioService.playlistChange = 0;
                    audioService.setResumeRequested(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play starts track 0 once the service exists, then clears the
                // flag.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are refreshed here because the modes may differ from what the control bar
            // showed before the service was known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference, so later calls still
        // reach it.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds to the cache service, points it at this activity's cache file and starts the cleanup
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            // Set cache file for this activity after service binds
            cacheService.selectCacheFile("Audio93815_cache.dat");
            // The cache file is chosen before the cleanup task starts, so the task reads this
            // activity's entries.
            cacheCleanupTask = new CacheCleanupTask();
            cacheCleanupTask.activity = Audio93815.this;
            cacheCleanupTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its reference after disconnect, so cache actions still call it
            // directly.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Boilerplate

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Reports "Audio" as the activity type to the superclass's analytics.
        return ACTIVITY_TYPE;
    }

    /**
     * The analytics title is the same string resource used for the toolbar title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio93815_activity_title);
    }

    /**
     * False lets the superclass keep its own window colour handling.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
}
