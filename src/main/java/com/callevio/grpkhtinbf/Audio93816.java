/*
 * Presents a list of tracks with a player panel and controls playback through a bound
 * AudioService: actions go to it as intents, and its state comes back through its getters and its
 * broadcasts. Downloads and cached positions go through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when the track arrays make it expandable, loaded
 * from a saved JSON file or expanded by the playlist manager service, whose results reach
 * PlaylistManagerReceiver as broadcasts. onStart binds the services and registers four receivers,
 * and onStop saves the playlist, unbinds and unregisters, so those members are live only between
 * the two calls. Shuffle and repeat modes live in shared preferences and are copied into both the
 * local and the service playlist. Context-menu actions set ringtones through a
 * settings-then-storage permission chain, share track text, show track info behind a wait dialog,
 * and manage cache entries.
 */
package com.callevio.grpkhtinbf;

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

/**
 * An activity to play audio files listed in a playlist.
 * <p>
 * The main option menu is inflated from <b>res/menu/audio_list_options_menu.xml</b>.
 */
public class Audio93816 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.OnContextMenuListener {

  /** The playlist expiration period in milliseconds. */
  private static final long EXPIRATION_PERIOD_MILLISEC = DateUtils.DAY_IN_MILLIS;

  /** The request code for the system "write settings" screen. */
  /*package*/ static final int RC_WRITE_SETTINGS = 50;

  /** The dialog showing the track info. */
  /*package*/ static final int DIALOG_TRACK_INFO = 2;

  /** The progress dialog shown while the track info is fetched. */
  /*package*/ static final int DIALOG_WAIT = 3;

  /** The name of the shared preferences holding the shuffle and repeat modes. */
  private static final String MODE_PREFERENCES = "com.callevio.grpkhtinbf.AudioActivity";

  private static boolean initialized = true;

  /**
   * Shared by all instances of the activity; isParentReachable asks it whether the parent screen
   * can be reached under the "material" key.
   */
  private static AndromoActivity.NavigationHelper parentChecker
      = new AndromoActivity.NavigationHelper();

  /** The background color of the player panel. */
  private int toolbarColor;

  /** The current text of the track title view. */
  private String statusText;

  /** The service for this Activity. */
  private AudioService audioService;

  /** The receiver for the broadcasts of the {@link #audioService}. */
  private AudioServiceReceiver audioReceiver;

  /** Binding status to the {@link #audioCacheService}. */
  private boolean cacheBound;

  /** The {@link AudioCacheService} for this activity */
  private AudioCacheService audioCacheService;

  /** The receiver for the results of setting a ringtone. */
  private SetRingtoneReceiver ringtoneReceiver;

  /** The receiver for the results of loading, saving or expanding the playlist. */
  private PlaylistManagerReceiver playlistReceiver;

  /** The receiver for the downloads of the {@link #audioCacheService}. */
  private AudioCacheServiceReceiver cacheReceiver;

  /** The currently running cache synchronization task. */
  private CacheSyncTask cacheSyncTask;

  /** The view with the current track info. */
  private View trackInfoView;

  /** The current scroll position of the description text in {@link #trackInfoView}. */
  /*package*/ int trackInfoScrollY;

  /*package*/ String trackInfoTitle;

  /*package*/ String trackInfoAlbum;

  /*package*/ String trackInfoArtist;

  /*package*/ String trackInfoYear;

  /** The multi-line station status of the current track. */
  /*package*/ String trackInfoShoutcast;

  /*package*/ String trackInfoDescription;

  /** The track related to {@link #trackInfoTask}. */
  /*package*/ AudioItem pendingTrack;

  /** An active task for fetching the track info. */
  /*package*/ TrackInfoTask trackInfoTask;

  /** The last station path which returned no track metadata. */
  /*package*/ volatile String lastBadHtml;

  /**
   * True when the track resource arrays make an expandable playlist. The playlist is then loaded
   * from or expanded into the saved JSON file, saved again in onStop and reloaded in onRestart.
   * The flag is kept across recreation in the saved state.
   */
  private boolean playlistExpandable;

  /** Plays the first track once the playlist is ready. */
  private boolean autoPlayPending;

  /** Set while the instance is kept across a configuration change. */
  private boolean retainingInstance;

  /*package*/ protected RecyclerView recyclerView;

  /*package*/ protected LinearLayoutManager layoutManager;

  /** The refresh action item of the options menu, or null. */
  private MenuItem refreshMenuItem;

  /** Starts the refresh spinner as soon as the menu item exists. */
  private boolean refreshSpinning;

  /** Shows the refresh action in the options menu. */
  private boolean needRefresh;

  /*package*/ boolean showingTrackInfo;

  /** The data about the current playlist. */
  private Playlist playlist;

  private CacheBinding cacheBinding;

  /** The seekbar for the current track. */
  private SeekBar seekBar;

  /** The TextView of the current time. */
  private TextView currentTimeView;

  /** The TextView of the total time. */
  private TextView totalTimeView;

  /** The TextView of the current title. */
  private TextView titleView;

  /** The button for starting a playlist entry. */
  private ImageButton playButton;

  /** The button for pausing a playlist entry. */
  private ImageButton pauseButton;

  /*package*/ int themeColor = -1;

  /** The pending ringtone request type, or -1. */
  private int pendingRingtoneType = -1;

  /** The pending track index to set the ringtone type to, or -1. */
  private int pendingTrackIndex = -1;

  /**
   * Read from the podcast preferences at each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /** The toast reused for the status messages. */
  private Toast toast = null;

  /** The tint of the player controls. */
  private int accentTint = -536870913;

  /** The tint of the repeat and shuffle controls while inactive. */
  private int defaultTint = -536870913;

  /** Binding status to the current {@link #audioService} */
  private boolean serviceBound;

  /**
   * Set when bindService is called and cleared only in onStop. Together with serviceBound it keeps
   * onStart from binding twice, and it lets onStop unbind a connection that has not reported
   * onServiceConnected yet.
   */
  private boolean serviceBinding;

  /**
   * Each of these four flags controls two things: whether the matching entry is added to the track
   * context menu, and whether onContextItemSelected acts on it.
   */
  private boolean ringtoneEnabled = true;

  private boolean notificationEnabled = true;

  private boolean alarmEnabled = true;

  private boolean shareEnabled = true;

  /** Shows the share action in the toolbar. */
  private boolean shareMenuEnabled = true;

  /** The visibility of the current time in the next blink. */
  private boolean blinkVisible;

  /**
   * Created on the thread that constructs the activity; the track info callbacks post their dialog
   * work through it so that work runs on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * Holds the default display rotation, recorded in onCreate; it stays -1 until then.
   */
  private int displayRotation = -1;

  /**
   * The connection to the audio service. Puts this playlist into the service, unless the service
   * already has a non-empty one.
   */
  private ServiceConnection playlistConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName componentName,
                                         final IBinder iBinder) {
      // Both connections expect a ServiceBinder whose serviceReference points at the service
      // instance, and they cast it to the expected service type.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;

      // Refreshes the bar, times and buttons right away, so a track that is already playing shows
      // its position as soon as the bind completes.
      updateSeekBar();

      // A paused service should show a steady time, so the blinking started elsewhere is stopped
      // here.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        stopBlinkTimer();
      }

      if (playlist != null && audioService != null) {
        final Playlist serviceList = audioService.getPlaylist();
        // A service that already holds a non-empty playlist keeps it. If that list has the same
        // tracks as this one, the activity adopts the service's instance, so both sides share one
        // current index and state and the adapter is pointed at it. A service list with other
        // tracks is left alone, and this list stays local.
        if ((serviceList != null) && (serviceList.size() != 0)) {
          if (playlist.matches(serviceList)) {
            playlist = serviceList;
            audioService.playlistChange = 0;
            audioService.setResumeRequested(false);

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        } else {
          // An empty or missing service playlist is replaced by this activity's list.
          audioService.setPlaylist(playlist);
          audioService.playlistChange = 0;
          audioService.setResumeRequested(false);
        }

        // A pending auto play starts track 0 once the service is usable, then clears the flag so
        // it runs only once.
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // The indicators read the modes from preferences, so they are correct even when no playlist
      // exists yet.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  /** The connection to the cache service. */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName componentName,
                                         final IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;
      // Points the cache service at this activity's own cache file before the sync task starts to
      // query it.
      audioCacheService.selectCacheFile("Audio93816_cache.dat");
      // Each new cache connection starts a sync pass that reconciles the cache states of the
      // tracks with the files on disk and with the player; onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName componentName) {
      cacheBound = false;
      // The cache service is gone, so any cache binding is dropped.
      cacheBinding = null;
    }
  };

  /** Timer to blink the current time. */
  private Blinker blinkTimer = new Blinker(
      new Runnable() {
        @Override
        public final void run() {
          // Each tick flips the visibility of the current time, so two ticks make one blink. Ticks
          // are skipped until setCurrentTime has looked up the view.
          if (currentTimeView != null) {
            if (blinkVisible) {
              currentTimeView.setVisibility(View.VISIBLE);
            } else {
              currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
          }
        }
      }
  );

  /** The runnable that updates the progress of the seekbar every second while playing. */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Mirrors the service position on the seek bar and the time text. It reposts itself after
      // 1000 ms only while the service reports playing, so the loop ends by itself on pause or
      // stop.
      if (audioService != null) {
        if (seekBar != null) {
          final int pos = audioService.getCurrentPosition();

          // A position of -1 means the service has none. The bar receives -1, which SeekBar clamps
          // to its minimum, and the text shows 0:00.
          if (pos != -1) {
            seekBar.setProgress(pos);

            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);

            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Describes the track for sharing.
   *
   * @param item the track, or null
   * @return the "listening to" text for the track
   */
  private String describeTrack(AudioItem item) {
    // Worked example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A
    // linked item then gets a space and its uri. Without a title, only the uri is used, and with
    // neither the description stays empty.
    String description = "";

    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        description = title;
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);

        // if the metadata includes additional information
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";

          // The parts are joined with commas in the fixed order artist, album, year. The first
          // part present opens the parentheses without a leading comma.
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }

          description += ")";
        }

        // Only items whose hasLink is true get their uri appended, so plain file paths are not
        // shared as links.
        if (item.hasLink()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
      } else {
        // A track without a title falls back to its uri, if that uri is non-empty.
        final String path = item.uri;
        if (path != null && path.length() > 0) {
          description = item.uri;
        }
      }
    }
    // The result is the formatted listening_to text even when the description is empty.
    return getString(R.string.listening_to, description);
  }

  /**
   * Sets the ringtone, asking for the storage permission first if needed.
   *
   * @param requestType 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound
   * @param trackIndex  the index of the track in the playlist
   */
  private void requestStoragePermission(int requestType, int trackIndex) {
    // The request is remembered so that onRequestPermissionsResult and the dialog listeners can
    // finish it or drop it. Every path that ends the request resets both fields to -1.
    pendingRingtoneType = requestType;
    pendingTrackIndex = trackIndex;
    // Without storage permission, the request type (1, 2 or 3) also serves as the permission
    // request code, so onRequestPermissionsResult can tell which sound to set.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != PackageManager.PERMISSION_GRANTED) {
      // When the system advises a rationale, the confirm dialog explains first. OK requests the
      // permission. Cancel, any other button, or cancelling the dialog drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  case DialogInterface.BUTTON_POSITIVE: {
                    // The code comes from the field, which still holds requestType because the
                    // dialog only resets it on the negative or cancel paths.
                    ActivityCompat.requestPermissions(Audio93816.this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                    break;
                  }
                  default: {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
      }
    } else {
      // Permission is already granted, so the sound is set now. The type maps 1 to TYPE_RINGTONE,
      // 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value sets nothing but still clears
      // the pending request.
      switch (requestType) {
        case 1: {
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Loads the saved playlist.
   *
   * @param timeOffset the maximum age of the saved playlist in milliseconds
   */
  private void loadPlaylist(long timeOffset) {
    // Asks the playlist manager service to load the saved JSON file. The outcome arrives at
    // PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
    // expansion.
    final Intent playlistService = new Intent(
        "com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.LOAD",
        null, this, Audio93816_PlaylistManager.class);
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME",
        "Audio93816_playlist.json");
    // onCreate passes 0 while track info is showing or being fetched, and one day otherwise;
    // onRestart passes one day.
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS",
        timeOffset);
    startService(playlistService);
  }

  /**
   * Puts the track info into the fields shown by {@link #onPrepareDialog(int, Dialog)}.
   *
   * @param item     the item to be described
   * @param metadata the station metadata, or null
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // With no metadata, or the shared empty instance, only the item title is used. The station
    // text is set empty, so that section of the dialog is hidden.
    if (metadata == null || metadata == TrackMetadata.empty()) {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    } else {
      final String lineSeparator = System.getProperty("line.separator");
      // A non-empty song title from the station is appended under the item title after a blank
      // line.
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // Builds five lines: online or offline by status, current and unique listeners, peak
      // listeners, maximum listeners and bitrate. onPrepareDialog shows this section only when the
      // text is non-empty.
      trackInfoShoutcast = "" +
          (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator +
          getString(R.string.metadata_current_listeners, metadata.currentListeners,
              metadata.uniqueListeners) + lineSeparator +
          getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
          getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
          getString(R.string.metadata_bitrate, metadata.bitrate);
    }

    // Artist, album and year are cleared for every track, so their rows are hidden when the dialog
    // is prepared.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Replaces the wait dialog with the track info dialog.
   *
   * @param item     the track
   * @param metadata the metadata, or {@link TrackMetadata#empty()}
   */
  /*package*/ void showTrackInfoLater(final AudioItem item, final TrackMetadata metadata) {
    // The lookup is over as soon as a result arrives. A later cancel of the wait dialog then finds
    // no task and does nothing.
    trackInfoTask = null;
    pendingTrack = null;

    if (handler != null) {
      // The dialog work is posted through the handler so it runs on the activity's thread,
      // whichever thread delivered the result.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog drops the managed wait dialog entirely, instead of only hiding it, before
          // the info dialog takes its place.
          removeDialog(DIALOG_WAIT);

          showTrackInfo(item, metadata);

          // Each new result starts its description scrolled to the top; only a restored state
          // carries an offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Ends the running lookup: its task and pending track are dropped.
   */
  /*package*/ void stopRetrievingTrackInfo() {
    trackInfoTask = null;
    pendingTrack = null;
  }

  /**
   * Updates the shuffle mode indicator.
   *
   * @param mode The shuffle mode
   */
  private void updateShuffleIndicator(Playlist.PlayMode mode) {
    ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

    if (shuffleButton != null) {
      // SHUFFLE keeps the current drawable and only receives the accent tint. SEQUENTIAL and any
      // other mode reset to the shuffle icon with the dimmed default tint.
      switch (mode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          shuffleButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sets the shuffle mode of this playlist and of the service playlist, and saves it.
   *
   * @param mode        The new mode
   * @param toastString if non-empty then the toast for the status change
   */
  private void setShuffleMode(Playlist.PlayMode mode, String toastString) {
    if (playlist != null) {
      playlist.playMode = mode;

      // Choosing SHUFFLE reshuffles the local order every time, even when shuffle was already on.
      if (mode == Playlist.PlayMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    } else {
      serviceList = null;
    }
    if (serviceList != null) {
      serviceList.playMode = mode;

      if (mode == Playlist.PlayMode.SHUFFLE) {
        // shuffle the service playlist unless it has the same tracks as this one
        boolean shuffleService = true;
        if (playlist != null) {
          // When the service list already has the same order as the freshly shuffled local one,
          // which happens when both refer to the same adopted instance, it is not shuffled a
          // second time.
          shuffleService = !serviceList.hasSameOrder(playlist);
        }
        if (shuffleService) {
          serviceList.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);

    // The mode is stored under PLAYLIST_MODE. getShuffleMode reads it back, so the preference, not
    // either playlist, drives the indicator, the menu checks and toggling.
    SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor sharedEditor = prefs.edit();
      if (sharedEditor != null) {
        sharedEditor.putString("PLAYLIST_MODE", mode.name());
        sharedEditor.commit();
      }
    }

    // The menu paths pass null, so they change the mode silently; only the panel buttons show a
    // toast.
    if ((toastString != null) && (toastString.length() > 0)) {
      showToast(toastString);
    }
  }

  /**
   * Updates the repeat mode indicator.
   *
   * @param repeat The repeat mode
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
    ImageView repeatButton = findViewById(R.id.indicator_repeat);

    if (repeatButton != null) {
      // ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS receive the accent
      // tint, while OFF and unknown modes get the plain repeat icon with the dimmed default tint.
      switch (repeat) {
        case OFF: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Sets the repeat mode of the service and of this playlist, and saves it.
   *
   * @param repeat      The new mode
   * @param toastString if non-empty then the toast for the status change
   */
  private void setRepeatMode(Playlist.RepeatMode repeat, String toastString) {
    if (audioService != null) {
      // Unlike shuffle, repeat reaches the service through its setter rather than through the
      // service playlist's field.
      audioService.setRepeatMode(repeat);
    }
    if (playlist != null) {
      playlist.repeatMode = repeat;
    }
    updateRepeatIndicator(repeat);

    // Stored under REPEAT_MODE, which getRepeatMode reads for toggling, the indicator and the menu
    // checks.
    SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor sharedEditor = prefs.edit();
      if (sharedEditor != null) {
        sharedEditor.putString("REPEAT_MODE", repeat.name());
        sharedEditor.commit();
      }
    }

    if ((toastString != null) && (toastString.length() > 0)) {
      showToast(toastString);
    }
  }

  /**
   * Shows a dialog that uses the same listener for both of its buttons.
   *
   * @param message        the message
   * @param listener       the button listener
   * @param cancelListener the cancel listener
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument
    // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing by back or outside touch goes to the cancel
    // listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
        .show();
  }

  /**
   * Shows either the play or the pause button.
   *
   * @param playing true if the audio is playing
   */
  private void updatePlayPauseButtons(boolean playing) {
    // Pause is shown only when the service plays this activity's playlist. If another playlist is
    // playing, this screen still offers Play.
    final boolean showPause = playing && isPlayingPlaylist();

    // The buttons are looked up lazily and cached in their fields.
    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * @param path the track path
   * @return true if the cached file of the track exists
   */
  private boolean cachedFileExists(String path) {
    // Checks the file at the path the cache service maps the uri to. It returns false when the
    // cache service is not bound or the path is null or empty.
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getPath(path)).exists();
  }

  /**
   * Returns true if the given path is not the last one that returned no track metadata.
   *
   * @param path the possible station URL
   * @return true if the path is not {@link #lastBadHtml}
   */
  private boolean hasNewHtml(String path) {
    // A null path counts as not new. Any other path is new unless it equals the last station path
    // that gave no metadata.
    return ((path != null) && !path.equals(lastBadHtml));
  }

  /**
   * Asks the user to allow writing the system settings.
   *
   * @param requestType 1 for a ringtone, 2 for a notification sound, 3 for an alarm sound
   * @param trackIndex  the index of the track in the playlist
   */
  private void requestSettingsPermission(int requestType, int trackIndex) {
    // This first step runs when writing system settings needs the user's consent. OK opens the
    // system screen for this package with RC_WRITE_SETTINGS, and onActivityResult continues with
    // the storage permission step. Cancel or dismissal drops the request.
    pendingRingtoneType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              }
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package: URI makes the settings screen open on this app's entry.
                intent.setData(Uri.parse("package:com.callevio.grpkhtinbf"));
                startActivityForResult(intent, RC_WRITE_SETTINGS);
                break;
              }
              default: {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands the given playlist to the service, keeping the current track of the service playlist.
   *
   * @param newPlaylist the playlist
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing is done until the service is bound and a new list exists.
    if (audioService != null && newPlaylist != null) {
      final Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.validate();

        // Both callers pass the playlist field itself. When the service list is not sameAs it but
        // matches it, the new list takes over the service's current track. When the service list
        // has other tracks, the method returns and the service keeps its own list.
        if (!currentPlaylist.sameAs(playlist)) {
          if (!currentPlaylist.matches(newPlaylist)) {
            return;
          }
          // The service list's index is trusted only if that slot still holds the item the service
          // reports as current. Otherwise the item is searched in the new list, first by item and
          // then by uri, giving -1 when not found.
          int currentIndex = currentPlaylist.getCurrentIndex();
          if ((currentIndex == -1)
              || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = newPlaylist.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          // An invalid index such as -1 leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(currentIndex)) {
            newPlaylist.setCurrentIndex(currentIndex);
          }
        }
        // The new list takes the service's playback state, so what the list shows agrees with what
        // is playing.
        newPlaylist.playerState = audioService.getState();
      }
      // Also reached when the service had no playlist. The new list is handed over in every case
      // except the early return above.
      audioService.setPlaylist(newPlaylist);
      audioService.playlistChange = 0;
    }
  }

  /**
   * Shows a short status message, reusing the same toast.
   *
   * @param message the message
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One toast is created lazily and reused, so a new message replaces the visible one instead
      // of queueing behind it. Null or empty messages are ignored.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the tints to the player controls.
   *
   * @param emphasisColor the tint of the controls, or -1 for the toolbar theme color
   */
  private void applyTheme(int emphasisColor) {
    // -1 asks for the accent to be derived from the toolbar theme, as the contrast color of its
    // background. Without that theme attribute the previous accent stays.
    if (emphasisColor == -1) {
      final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, theme));
      }
    } else {
      accentTint = emphasisColor;
    }
    // The inactive tint starts as the accent. With a toolbar theme it becomes a dimmed mix of the
    // theme background and the accent. Shuffle and repeat start with this tint, and their
    // indicator updates switch them to the accent when active.
    defaultTint = accentTint;
    final int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      defaultTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, theme), accentTint);
    }

    final ImageView playImage = findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView pauseImage = findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    final TextView titleText = findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(accentTint);
    }
    final TextView currentText = findViewById(R.id.time_current);
    if (currentText != null) {
      currentText.setTextColor(accentTint);
    }
    final ImageView prevImage = findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView nextImage = findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView shuffleImage = findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }
    final ImageView repeatImage = findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
    }
    final TextView totalText = findViewById(R.id.time_total);
    if (totalText != null) {
      totalText.setTextColor(accentTint);
    }
  }

  /**
   * Starts the service that sets a track as ringtone, notification or alarm sound.
   *
   * @param trackIndex   the index of the track in the playlist
   * @param ringtoneType 1 for a ringtone, 2 for a notification sound, 4 for an alarm sound
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    // The checks run in order: storage mounted, playlist present, valid index, not a live stream,
    // and a phone radio for ringtones. Each failure shows its own long toast and stops there.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.source.isLiveStream()) {
            // getRingtoneTypeName throws for values other than the three RingtoneManager types, so
            // only those may reach this method.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // SetRingtoneService does the work; it receives the item, the playlist's asset folder
            // and the ringtone type as extras.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(final String totalString) {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalString);
    }
  }

  /**
   * Plays the track with the given index in the service.
   *
   * @param index the index of the track
   */
  private void playTrack(int index) {
    // The local index moves even if nothing can be played, so the list reflects the choice.
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Playback starts only if the adapter has an item at the index and the service is bound.
    // Otherwise only the index changes.
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playlistChange = 0;
      audioService.setResumeRequested(false);
      // The intent targets the service's own class and play action and carries the index. The
      // service plays from the playlist set just before.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing titleView makes the next updateSeekBar fetch the now-playing text again.
      titleView = null;
      // An unbound service is bound with the same intent, and the connection callback then
      // refreshes the bar. A bound one is refreshed right away.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTime(final String currentString) {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(currentString);
    }
  }

  private static String eventKey() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * @param ringtoneType 1 for a ringtone, 2 for a notification sound, 4 for an alarm sound
   * @return the display name of the type
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    // Keys are RingtoneManager's TYPE_ constants. Any other value throws IllegalArgumentException
    // rather than returning a name.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return name;
  }

  /**
   * Sets the title into the view and keeps it as {@link #statusText}.
   *
   * @param newTitle the title to use
   */
  private void setTrackTitle(final String newTitle) {
    // statusText is kept even if the view is missing, because onSaveInstanceState saves it and
    // AudioServiceReceiver compares it with the no_track text.
    statusText = newTitle;

    if (titleView == null) {
      titleView = findViewById(R.id.track_title);
    }

    if (titleView != null) {
      titleView.setText(newTitle);
    }
  }

  /**
   * Expands the playlist from the resources and shows the refresh spinner.
   */
  private void expandPlaylist() {
    final Intent playlistService = new Intent(
        "com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio93816_PlaylistManager.class);

    // A template playlist carrying the saved modes and this class name is registered with the
    // manager before the request. The manager then fills it from the four resource arrays passed
    // as extras.
    final Playlist.Builder builder = new Playlist.Builder(this);
    builder.name = "Audio93816/playlist_526645_550641_93816";
    builder.type = Playlist.Type.AUTOMATIC;
    builder.playMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Audio93816_PlaylistManager.setCurrentPlaylist(builder.build());

    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio93816_track_files);
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio93816_track_titles);
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio93816_track_descriptions);
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio93816_track_types);
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME",
        "Audio93816_playlist.json");
    // The expanded list is saved to the JSON file immediately, so the next load finds it within
    // the expiration period.
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistService);

    // The spinner keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    startRefreshSpinner();
  }

  /**
   * Shows the playlist in the list, restores the scroll position and plays the first track if
   * auto play is pending.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      // The adapter is created once; later calls only give it the new playlist, keeping its row
      // layout and listeners.
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio93816));
      } else {
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
          playlistAdapter.setPlaylist(playlist);
        }
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Restores the row saved by saveListState, or 0 if none was saved.
        final int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }

      // Auto play starts track 0 only when the service is stopped, or paused on a different
      // playlist. The flag is cleared in either case.
      if (autoPlayPending && playlist != null && audioService != null) {
        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Gets the repeat mode from the shared preferences.
   *
   * @return the repeat mode
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;

    // valueOf never returns null, and the stored name defaults to OFF, so mode is set whenever
    // preferences are available and the fallbacks below are reached only without them. A stored
    // name that matches no constant makes valueOf throw IllegalArgumentException.
    SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Gets the shuffle mode from the shared preferences.
   *
   * @return the play mode
   */
  private Playlist.PlayMode getShuffleMode() {
    Playlist.PlayMode mode = null;

    // Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
    SharedPreferences prefs = getSharedPreferences(MODE_PREFERENCES, Context.MODE_PRIVATE);
    if (prefs != null) {
      mode = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.playMode;
      } else if (audioService != null) {
        mode = audioService.getPlayMode();
      } else {
        mode = Playlist.PlayMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Saves the scroll position of the list and the player state.
   */
  private void saveListState() {
    if (layoutManager != null) {
      // Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION).
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // The local playlist's player state and current index are stored next to the row.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * @return true if the audio service is playing this playlist
   */
  private boolean isPlayingPlaylist() {
    // Matching uses Playlist.matches rather than identity, so a reloaded copy with the same tracks
    // still counts as this playlist.
    return (audioService != null) && (playlist != null)
        && playlist.matches(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android M, writing system settings needs no runtime consent, so it is reported as
    // allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void startBlinkTimer() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.start();
      // The time is made visible when blinking starts, so it begins from a shown state.
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * @return true if the device has a phone radio
   */
  private boolean hasCellRadio() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as having a radio; only PHONE_TYPE_NONE means none. That
    // hides the ringtone menu entry and blocks ringtones in setRingtone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Shows the refresh spinner, or remembers to do so once the menu item exists.
   */
  private void startRefreshSpinner() {
    // The menu item exists only after onCreateOptionsMenu. Before that, refreshSpinning records
    // the request, and onCreateOptionsMenu calls back here.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  /**
   * Stops the refresh spinner if the menu item exists.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The pending flag is cleared even when no item exists, so a spinner stopped early does not
    // start later.
    refreshSpinning = false;
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Updates the seek bar, the times and the buttons from the service.
   */
  /*package*/ void updateSeekBar() {
    // The bar is looked up afresh on each call, because onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The bar is enabled only while the service plays this playlist. Otherwise it is disabled,
      // and the buttons and times keep their values.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
          // The range is the service's duration, so progress values are positions that
          // onProgressChanged can pass straight to seekTo.
          seekBar.setMax(audioService.getDuration());

          if (titleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          final int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);

            setCurrentTime(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(0);

            setCurrentTime("0:00");
          }

          final int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          // Starts the one-second progress loop, which stops reposting once the service no longer
          // plays.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // Only user drags (fromTouch) react, so the progress set by progressUpdater and the
        // broadcasts never triggers a seek. A drag seeks only while this playlist plays, but the
        // time text follows it either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
            if (fromTouch && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar sb) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar sb) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Saves the playlist.
   */
  private void savePlaylist() {
    final Intent playlistService = new Intent(
        "com.callevio.grpkhtinbf.Audio93816.PlaylistManager.action.SAVE",
        null, this, Audio93816_PlaylistManager.class);
    playlistService.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME",
        "Audio93816_playlist.json");
    // The manager service reads the list to save from its static current playlist, so that must be
    // set before the service starts.
    Audio93816_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistService);
  }

  private void stopBlinkTimer() {
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Called when an item in the list is clicked.
   *
   * @param index the index of the clicked item
   */
  @Override
  public final void onTrackClick(int index) {
    // Negative indices, which name no row, are ignored.
    if (index >= 0) {
      playTrack(index);

      final String eventKey = eventKey();
      final String activityKey = getActivityTitleForAnalytics();
    }
  }

  /**
   * Called when the track context menu is being built.
   *
   * @param menu  the menu
   * @param index the index being pressed
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
    // The group id picks the action in onContextItemSelected, and the item id carries the track
    // index. Group 6 is track info and groups 1 to 4 are ringtone, notification, alarm and share.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Only rows with an item get the info entry and their title as header; the sound and share
        // entries follow for any valid index.
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a phone radio.
      if (ringtoneEnabled && hasCellRadio()) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio93816_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Continues setting the ringtone when returning from the system "write settings" screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == RC_WRITE_SETTINGS) {
      // Back from the settings screen: if consent was given, the remembered request continues with
      // the storage permission step; otherwise it is dropped.
      if (canWriteSettings()) {
        if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
          requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the player controls.
   *
   * @param v the view being clicked
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      final int viewId = v.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          // Play hands this playlist to the service and starts its current index, or 0 without a
          // playlist, with player type 0.
          audioService.setPlaylist(playlist);
          audioService.playlistChange = 0;

          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
          startService(intent);

          final String eventKey = eventKey();
          final String activityKey = getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        // With the service playing this playlist, Prev and Next go through it. Otherwise they only
        // move the local current index and redraw the list.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
          if (viewAdapter != null) {
            viewAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
          if (viewAdapter != null) {
            viewAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on either playlist.
        final Playlist.PlayMode mode = getShuffleMode();
        if (mode == Playlist.PlayMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (viewId == R.id.indicator_repeat) {
        final Playlist.RepeatMode repeat = getRepeatMode();
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
        switch (repeat) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  /**
   * Handles the context menu acting on a single track index.
   *
   * @param item The selected menu item
   * @return True if the menu item was handled by this method
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean doneSomething;
    // The item id is the track index set by onCreateTrackContextMenu or the adapter. -1 means an
    // item not tied to a track, which goes to the base class.
    final int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case 1: {
          // Each sound type first asks for write-settings consent if needed, which resumes through
          // onActivityResult, and then for the storage permission.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(1, trackIndex);
            } else {
              requestSettingsPermission(1, trackIndex);
            }
          }
          break;
        }
        case 2: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, trackIndex);
            } else {
              requestSettingsPermission(2, trackIndex);
            }
          }
          break;
        }
        case 3: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, trackIndex);
            } else {
              requestSettingsPermission(3, trackIndex);
            }
          }
          break;
        }
        case 4: {
          // share
          if (shareEnabled) {
            Intent intent = null;
            if (playlist != null) {
              final AudioItem selectedItem = playlist.getItem(trackIndex);
              if (selectedItem != null) {
                String description = describeTrack(selectedItem);
                // An empty description falls back to the listening_to text built from the name of
                // themeColor.
                if (description.length() == 0) {
                  description = getString(R.string.listening_to, ColorUtils.getName(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
            if (intent != null) {
              this.startActivity(intent);
            }
          }
          break;
        }
        case 6: {
          // track info
          if (playlist != null) {
            final AudioItem infoItem = playlist.getItem(trackIndex);
            if (infoItem != null) {
              if (infoItem.source.isLiveStream()) {
                // Showing the wait dialog triggers onPrepareDialog, which starts the lookup for
                // pendingTrack.
                pendingTrack = infoItem;
                showDialog(DIALOG_WAIT);
              } else {
                pendingTrack = infoItem;
                showDialog(DIALOG_WAIT);
              }
            }
          }
          break;
        }
        case PlaylistAdapter.CACHE_ITEM: {
          // download and play
          if (playlist != null) {
            final AudioItem cacheableItem = playlist.getItem(trackIndex);
            // Download and play applies only to cacheable, non-live tracks. It goes through the
            // bound cache service, or starts the service with a DOWNLOAD intent whose AUTOPLAY
            // extra asks for playback; AudioCacheServiceReceiver plays the track when a broadcast
            // carries that flag.
            if (cacheableItem != null && cacheableItem.isCacheable() && !cacheableItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(cacheableItem.uri, false, true);
              } else {
                final Intent intent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", cacheableItem.uri);
                intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", true);
                startService(intent);
              }

              final String eventKey = eventKey();
              final String activityKey = getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case PlaylistAdapter.ADD_ITEM_TO_CACHE: {
          // download only
          if (playlist != null) {
            final AudioItem cacheableItem = playlist.getItem(trackIndex);
            if (cacheableItem != null && cacheableItem.isCacheable() && !cacheableItem.source.isLiveStream()) {
              if (audioCacheService != null) {
                // Here the last argument is false, while download-and-play passes true.
                audioCacheService.download(cacheableItem.uri, false, false);
              } else {
                final Intent intent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", cacheableItem.uri);
                intent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case PlaylistAdapter.EVICT_ITEM_FROM_CACHE: {
          // stop downloading
          if (playlist != null && audioCacheService != null) {
            final AudioItem downloadingItem = playlist.getItem(trackIndex);
            if (downloadingItem != null) {
              // Cancelling needs the bound service; without it the action is ignored.
              audioCacheService.cancelDownload(downloadingItem.uri);
            }
          }
          break;
        }
        case PlaylistAdapter.PLAY_TRACK:
        case PlaylistAdapter.RESUME_TRACK: {
          // play
          playTrack(trackIndex);

          final String eventKey = eventKey();
          final String activityKey = getActivityTitleForAnalytics();
          break;
        }
        case PlaylistAdapter.PAUSE_TRACK: {
          // pause
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            // Pause and Stop act only when the service plays this playlist and the row is its
            // current track.
            audioService.playlistChange = 0;
            audioService.setResumeRequested(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case PlaylistAdapter.STOP_TRACK: {
          // stop
          if (audioService != null && playlist != null
              && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
            audioService.playlistChange = 0;
            audioService.setResumeRequested(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case PlaylistAdapter.RESTART_TRACK: {
          // replay from the start
          if (audioService != null && playlist != null) {
            boolean refreshList;
            // Restart seeks the service to 0 when this row is the one playing. When the cache
            // service is bound, the stored resume position is also reset to 0. The list is redrawn
            // only if one of these happened.
            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
              audioService.playlistChange = 0;
              audioService.setResumeRequested(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
              }
              refreshList = true;
            } else if (audioCacheService != null) {
              audioCacheService.setPosition(playlist.getUri(trackIndex), 0);
              refreshList = true;
            } else {
              refreshList = false;
            }

            if (refreshList) {
              RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
              if (viewAdapter != null) {
                viewAdapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case PlaylistAdapter.DELETE_FILE_FROM_CACHE: {
          // delete the cached file
          if (playlist != null) {
            final AudioItem deletableItem = playlist.getItem(trackIndex);
            if (deletableItem != null) {
              if (audioCacheService != null) {
                // Deletes through the bound cache service, or starts it with a DELETE intent when
                // unbound.
                audioCacheService.deleteFromCache(deletableItem.uri);
              } else {
                final Intent intent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", deletableItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default: {
          // Group ids not handled here go to the base class before doneSomething is set.
          return super.onContextItemSelected(item);
        }
      }
      doneSomething = true;
    } else {
      doneSomething = super.onContextItemSelected(item);
    }
    return doneSomething;
  }

  /**
   * Initializes the player controls, the list and the playlist.
   *
   * @param savedInstanceState the bundled data, if any
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio93816_activity_title);

    // The player panel is inflated into its ViewStub. With NO_ID the inflated view keeps the id
    // its own layout gives it.
    ViewStub playerView = findViewById(R.id.music_controls);
    if (playerView != null) {
      playerView.setLayoutResource(R.layout.music_controls);
      playerView.setInflatedId(View.NO_ID);
      View inflatedView = playerView.inflate();
      if (inflatedView == null) {
        playerView.setVisibility(View.GONE);
      }
    }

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

    final ImageButton previousButton = findViewById(R.id.prev);
    if (previousButton != null) {
      previousButton.setOnClickListener(this);
    }

    final ImageButton nextButton = findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = findViewById(R.id.recycler);
    // Row changes never change the size of the RecyclerView itself.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = ColorUtils.getDefaultColorId(this);
    }

    final boolean showingTrackInfoState;
    // A recreated activity restores the track info dialog state, the status title, and the spinner
    // and refresh flags.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending lookup or an open dialog both mean track info is in progress.
      showingTrackInfoState = (pendingTrack != null) || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfoState = false;
    }
    autoPlayPending = false;

    // If the manager is idle, the activity decides how to get the playlist. Expandable track lists
    // are loaded from the saved file, with a max age of 0 while track info is in progress and one
    // day otherwise. Other lists are built directly from the resource arrays and shown at once.
    if (!Audio93816_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio93816_track_types, R.array.Audio93816_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        final long expirationPeriod
            = (showingTrackInfo || showingTrackInfoState) ? 0L : EXPIRATION_PERIOD_MILLISEC;
        loadPlaylist(expirationPeriod);
      } else {
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio93816/playlist_526645_550641_93816";
        Playlist.Builder resourceBuilder = playlistBuilder.fromResources(this,
            R.array.Audio93816_track_files,
            R.array.Audio93816_track_titles, R.array.Audio93816_track_descriptions,
            R.array.Audio93816_track_types);
        resourceBuilder.type = Playlist.Type.AUTOMATIC;
        resourceBuilder.playMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.className = getClass().getName();
        playlist = resourceBuilder.build();

        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, its result reaches PlaylistManagerReceiver after onStart
      // registers it. Only a fresh start recomputes expandability, and a running expansion resumes
      // the spinner.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio93816_track_types, R.array.Audio93816_track_files);
        needRefresh = playlistExpandable;
      }

      if (Audio93816_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // The hardware volume keys control the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // Sets the initial tint from the toolbar theme; onToolbarSwatchReady may replace it later.
    applyTheme(-1);
  }

  /**
   * Creates the track info dialog and the wait dialog.
   *
   * @param id the dialog id
   * @return the requested dialog
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    final Dialog retval;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        retval = new AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int i) {
                // OK and cancel both clear showingTrackInfo, so onCreate does not treat the dialog
                // as open after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_WAIT: {
        ProgressDialog progDialog = new ProgressDialog(this);
        retval = progDialog;
        progDialog.setMessage(getString(R.string.getting_track_info));
        progDialog.setIndeterminate(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Cancelling the wait dialog stops the running lookup. If the result has already
            // arrived, the task is null and nothing happens.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(DIALOG_WAIT);
            }
          }
        });
        break;
      }
      default: {
        retval = super.onCreateDialog(id);
        break;
      }
    }
    return retval;
  }

  /**
   * Inflates the options menu and sets up the share and refresh actions.
   *
   * @param menu the options menu
   * @return the result of the base class
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is shown as an action with the share icon. Without shareMenuEnabled it is
    // removed from the menu.
    if (shareMenuEnabled) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when a refresh is needed. Its reference serves the spinner,
    // and a spin requested before the menu existed starts now.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A lookup still running is cancelled and the service reference dropped; the binding itself
    // was already released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  /**
   * Processes the selected menu option.
   *
   * @param item The selected menu item
   * @return True if the menu item was handled
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean doneSomething;

    switch (item.getItemId()) {
      case R.id.share: {
        String description = "";
        // With a loaded track, the share text is the service's now-playing text, unless it is the
        // no_track placeholder, plus the uri of a linked item. Otherwise it comes from the local
        // current track through describeTrack.
        if (audioService != null && audioService.isTrackLoaded()) {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          final AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasLink()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          description = describeTrack(playlist.getCurrentItem());
        }

        if (description.length() == 0) {
          // An empty text falls back to the listening_to text built from the name of themeColor.
          description = getString(R.string.listening_to, ColorUtils.getName(this, themeColor));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(sendIntent);
        doneSomething = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        doneSomething = true;
        break;
      }
      case R.id.refresh: {
        // The scroll row is saved first, so refreshPlaylistView can restore it after the
        // expansion.
        saveListState();
        expandPlaylist();

        final String eventKey = eventKey();
        final String activityKey = getActivityTitleForAnalytics();
        doneSomething = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
        // The shuffle items return false, so the base class also receives the event after the mode
        // is set.
        doneSomething = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
        doneSomething = false;
        break;
      }
      case R.id.repeat_mode_off: {
        // The repeat items act only when a playlist exists; without one the base class handles
        // them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          doneSomething = true;
        } else {
          doneSomething = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          doneSomething = true;
        } else {
          doneSomething = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          doneSomething = true;
        } else {
          doneSomething = false;
        }
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        doneSomething = true;
        break;
      }
      default: {
        doneSomething = false;
        break;
      }
    }

    // Unhandled items, and the ones that return false, fall through to the base class.
    return doneSomething || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll row at each pause. retainingInstance is reset here and set again in
    // onRetainCustomNonConfigurationInstance during a configuration change.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Fills the track info dialog, or starts fetching the track info for the wait dialog.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    if (dialogId == DIALOG_TRACK_INFO) {
      // Fills the dialog from the trackInfo fields. Each section (artist, album, year, station
      // status, description) shows its heading, line and text only when the text is non-empty;
      // otherwise all three are GONE.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView textView = trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the restored offset can take
                // effect.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (dialogId == DIALOG_WAIT) {
      // For the wait dialog, the lookup for pendingTrack starts here. A live stream has its
      // station page fetched, unless that uri is lastBadHtml; in that case the dialog is filled
      // from empty metadata at once.
      AudioItem item = pendingTrack;
      if (item != null) {
        if (item.source.isLiveStream()) {
          if (hasNewHtml(item.uri)) {
            pendingTrack = item;
            final HtmlFetchTask htmlTask = new HtmlFetchTask(new TrackResultListener(this, item));
            trackInfoTask = htmlTask;
            htmlTask.execute(new String[]{item.uri});
          } else {
            showTrackInfoLater(item, TrackMetadata.empty());
          }
        } else {
          pendingTrack = item;
          final TrackInfoLoadedAction listener = new TrackInfoLoadedAction(this, item);
          // Assets are read through a file descriptor from the playlist's asset folder, and other
          // uris are loaded as streams. Both tasks report to the same TrackInfoLoadedAction.
          if (item.isAsset()) {
            final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              final String path = item.uri;
              final String folder = playlist.assetFolder;
              // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty folder
              // opens the uri as it is.
              final String pathName = folder != null && !"".equals(folder) ? folder + "/" + path : path;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
            } catch (IOException ioe) {
              ioe.printStackTrace();

              trackInfoTask = null;
              pendingTrack = null;
              if (handler != null) {
                handler.post(new TrackInfoFallbackAction(this, item));
              }
            }
          } else {
            final AudioStreamLoaderTask streamTask = new AudioStreamLoaderTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[]{item.uri});
          }
        }
      } else if (handler != null) {
        // With no pending track, the error action is posted.
        handler.post(new TrackInfoErrorAction(this));
      }
    }
  }

  /**
   * Checks the current shuffle and repeat modes in their sub menus.
   *
   * @param menu the menu to prepare
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      final SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        // The check marks come from the saved modes, so they match the indicators.
        final MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      final SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode mode = getRepeatMode();
        int menuResId;
        switch (mode) {
          case OFF: {
            menuResId = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            menuResId = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            menuResId = R.id.repeat_mode_all;
            break;
          }
          default: {
            menuResId = R.id.repeat_mode_off;
            break;
          }
        }
        final MenuItem modeItem = subMenu.findItem(menuResId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the ringtone types passed by requestStoragePermission. A grant sets
    // that sound for the remembered track, and other codes go to the base class. The pending
    // request is cleared in every case.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // When an expandable list returns from being stopped, the step the manager last recorded is
    // repeated. EXPANDED expands again, and SAVED reloads with the one-day limit.
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Audio93816_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(EXPIRATION_PERIOD_MILLISEC);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The lookup's track is saved, so onCreate can restore it as pendingTrack.
    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is open; otherwise no
    // offset is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service and registers the receivers.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Binds both services once per start. The audio bind uses the START action with player type 0,
    // and the cache bind is issued with it.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.callevio.grpkhtinbf.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
      bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if it is not already, and onStop unregisters it and sets it
    // to null, keeping registration balanced.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED");
      filter.addAction("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED");
      filter.addAction("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED");
      filter.addAction("com.callevio.grpkhtinbf.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.callevio.grpkhtinbf.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.callevio.grpkhtinbf.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addCategory("android.intent.category.DEFAULT");
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }

    // Updates the bar now; if the service is not bound yet, the connection callback repeats this.
    updateSeekBar();
  }

  /**
   * Saves the playlist, unbinds from the service and unregisters the receivers.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Expandable lists are saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio93816_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // Cancelling the sync task ends its per-track loop and skips its redraw.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind that has not completed yet is released too, and both flags are cleared.
    if (serviceBound || serviceBinding) {
      // A bind that has not completed yet is unbound too, so onStart can bind again.
      unbindService(playlistConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The cached views are dropped, so updateSeekBar and setTrackTitle look them up again after a
    // restart.
    titleView = null;
    seekBar = null;
    // Also clears any pending spin request, because the menu item may not survive.
    stopRefreshSpinner();
  }

  /**
   * Colors the player panel and the controls.
   *
   * @param toolbarColor      the toolbar color, or -1
   * @param emphasisTextColor the tint of the controls
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int emphasisTextColor) {
    // -1 means no toolbar color, so the panel keeps its background, but the tints are still
    // applied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicLayout = findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyTheme(emphasisTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives the results of setting a ringtone.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (!"com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.callevio.grpkhtinbf.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Updates this Activity when the playlist is loaded or expanded.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced: the service should take the new list if
        // it has none or holds the tracks of the old local list.
        final boolean handToService = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

        // The saved modes override whatever the loaded list carries.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.PlayMode shuffleMode = getShuffleMode();

        // The manager passes the playlist through its static current playlist, not through the
        // intent.
        final Playlist newPlaylist = Audio93816_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          // The loaded list, with the saved modes applied, is written back to the file.
          savePlaylist();

          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playlistChange = 0;
          }

          updateSeekBar();

          // A paused service playing this list stops the blinking time.
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            stopBlinkTimer();
          }
        }
      } else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // the saved playlist is missing or too old
        expandPlaylist();
      } else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Handled like PLAYLIST_LOADED, but without a save, because expandPlaylist already asked
        // the manager to save after expanding.
        final boolean handToService = (audioService != null)
            && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.PlayMode shuffleMode = getShuffleMode();

        final Playlist newPlaylist = Audio93816_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIndicators();

          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playlistChange = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        stopRefreshSpinner();
      } else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.callevio.grpkhtinbf.Audio93816.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusString = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // An unknown status name makes valueOf throw. Only ERROR_EXPANDING needs action here.
          switch (PlaylistStatus.valueOf(statusString)) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Plays the row of this playlist that a download asked with autoplay names, once it is in the cache
   * (DOWNLOADED or ALREADY_IN_CACHE).
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      if (playlist != null && intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false)) {
        // Finds the row by uri. A uri not in this playlist gives a negative index, and nothing
        // plays.
        int index = playlist.indexOfUri(intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI"));
        if (index >= 0) {
          playTrack(index);
        }
      }
    }
  }

  /**
   * Updates this Activity from the broadcasts of the audio service while it plays this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Broadcasts that arrive while the service plays another playlist are ignored entirely.
      if (isPlayingPlaylist()) {
        if ("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED".equals(action)) {
          final String stateString = intent.getStringExtra("com.callevio.grpkhtinbf.extra.STATE");
          intent.getIntExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);

          // A missing or unknown state extra makes valueOf throw.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            // Preparing: show the new title and the Pause button, reset the bar, and blink the
            // time at 0:00.
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              startBlinkTimer();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            }
            // Stopped: reset the bar, show Play, and blank the title unless it is already the
            // no_track text.
            case Stopped: {
              resetSeekBar();
              updatePlayPauseButtons(false);
              startBlinkTimer();
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            case Playing: {
              updateSeekBar();
              updatePlayPauseButtons(true);
              startBlinkTimer();
              break;
            }
            // Paused: show Play and hold the time steady.
            case Paused: {
              updatePlayPauseButtons(false);
              stopBlinkTimer();
              break;
            }
            default: {
              break;
            }
          }

          // Rows are redrawn on every state change, so each row's play state follows the service.
          final RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
          if (viewAdapter != null) {
            viewAdapter.notifyDataSetChanged();
          }
        } else if ("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            final int seekPosition = intent.getIntExtra("com.callevio.grpkhtinbf.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);

            setCurrentTime(TimeFormatter.format(seekPosition));
          }
        } else if ("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String newTitle = intent.getStringExtra("com.callevio.grpkhtinbf.extra.NOW_PLAYING_TEXT");
          // An empty text becomes no_track. While stopped, a new text blanks the title instead,
          // unless the title is already no_track.
          if ((newTitle == null) || (newTitle.length() == 0)) {
            newTitle = getString(R.string.no_track);
          } else if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            newTitle = "";
          }
          setTrackTitle(newTitle);
        } else if ("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.callevio.grpkhtinbf.broadcast.ERROR".equals(action)) {
          final String errorString = intent.getStringExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE");
          if (errorString != null) {
            // An error message replaces the title; an error without a message changes nothing.
            setTrackTitle(errorString);
          }
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist tracks in line with the cached files and the player.
   * Returns true if any state changed.
   */
  final class CacheSyncTask extends AsyncTask {
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed;
      if (playlist != null && audioCacheService != null) {
        // When storage is unavailable, verifyFiles is false. Every cached entry is then marked
        // incomplete, because the file check cannot confirm it.
        final boolean verifyFiles = CacheSettings.isStorageAvailable();
        final boolean resumeQueued = CacheSettings.isAutoCacheEnabled();
        if (audioService != null) {
          final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
          // When the service plays another playlist, AudioItem.empty() stands in for the current
          // item. isSameItem then marks no track of this playlist as current.
          final AudioItem currentItem = isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int size = playlist.size();
          changed = false;
          // The loop also stops early once onStop cancels the task.
          for (int i = 0; i < size && !isCancelled(); i++) {
            final AudioItem track = playlist.getItem(i);
            if (track != null) {
              final String path = track.uri;
              final boolean isCurrent = track.isSameItem(currentItem);
              if (audioCacheService.contains(path)) {
                final CacheItem cacheItem = audioCacheService.getItem(path);
                // A cached entry whose file is not confirmed is marked incomplete. Example: with
                // storage available and the file deleted, cachedFileExists is false, so
                // setCompleted(path, false) runs.
                if (cacheItem.cached && !(verifyFiles && cachedFileExists(path))) {
                  audioCacheService.setCompleted(path, false);
                  changed = true;
                }
                final CacheItem.CacheState state = cacheItem.state;
                // With auto caching on, queued cacheable non-live entries resume downloading.
                // Otherwise a PLAYING or STREAMING entry that is not the service's current track
                // is reset to STOPPED.
                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                  if (track.isCacheable() && !track.source.isLiveStream()) {
                    audioCacheService.download(track.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isSamePlaylist || !isCurrent)) {
                  audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state is taken from the service: STREAMING or PLAYING while
              // playing, PAUSED when paused. Each such write counts as a change.
              if (isSamePlaylist && isCurrent) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without the service, only the file check runs, and play states are left as they are.
          final int size = playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            final AudioItem track = playlist.getItem(i);
            if (track != null) {
              final String path = track.uri;
              if (audioCacheService.contains(path) && audioCacheService.getItem(path).cached
                  && !(verifyFiles && cachedFileExists(path))) {
                audioCacheService.setCompleted(path, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changed = (Boolean) result;
      // The list is redrawn only if the pass changed something and was not cancelled.
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter viewAdapter = recyclerView.getAdapter();
        if (viewAdapter != null) {
          viewAdapter.notifyDataSetChanged();
        }
      }
    }
  }
}
