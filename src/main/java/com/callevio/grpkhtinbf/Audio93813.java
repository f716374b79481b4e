/*
 * Shows one playlist of audio tracks with player controls (play, pause, previous, next, seek bar,
 * shuffle and repeat) and a per-track context menu. Playback runs in AudioService and downloads
 * run in AudioCacheService; both are bound in onStart and unbound in onStop, and their broadcasts
 * reach the inner receivers registered over the same span. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio93813_PlaylistManager, which hands the list
 * back through its static current-playlist slot and announces it by broadcast. Shuffle and repeat
 * modes live in a named preferences file, while list scroll position and player state live in the
 * activity's own preferences. The track-info dialog runs as a chain: a context item sets
 * pendingTrackItem, onPrepareDialog starts a lookup task, and showTrackInfoFor fills the fields
 * onPrepareDialog then displays.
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

import com.callevio.grpkhtinbf.AudioService.PlaybackState;
import com.callevio.grpkhtinbf.Playlist.AdvanceReason;
import com.callevio.grpkhtinbf.Playlist.Type;
import com.callevio.grpkhtinbf.Playlist.PlayMode;
import com.callevio.grpkhtinbf.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons, the row click listener and
 * the row context-menu builder for PlaylistAdapter, so every control event arrives at a method of
 * this class.
 */
public class Audio93813 extends
		AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.OnContextMenuListener {

	/**
	 * These ids serve twice: as ContextMenu group ids, which onContextItemSelected switches on,
	 * and as permission request codes, which requestSoundPermission passes on and
	 * onRequestPermissionsResult switches on. onCreateTrackContextMenu adds groups 1 to 4 and 6;
	 * onContextItemSelected also dispatches the others.
	 */
	static final int CONTEXT_MENU_RINGTONE = 1;
	static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_ALARM_SOUND = 3;
  static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_TRACK_INFO = 6;
  static final int CONTEXT_MENU_STREAM = 11;
  static final int CONTEXT_MENU_DOWNLOAD = 12;
  static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 13;
	static final int CONTEXT_MENU_PLAY = 14;
  static final int CONTEXT_MENU_PLAY_ITEM = 15;
	static final int CONTEXT_MENU_PAUSE = 16;
	static final int CONTEXT_MENU_STOP = 17;
  static final int CONTEXT_MENU_RESET = 18;
  static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

	/**
	 * Ids for the managed dialogs of showDialog, built in onCreateDialog and filled again on every
	 * show in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Named file for the shuffle and repeat modes (keys PLAYLIST_MODE and REPEAT_MODE); the list
   * index and player state go to getPreferences instead, a separate store private to this
   * activity.
   */
  private static final String PREFERENCES_NAME = "com.callevio.grpkhtinbf.AudioActivity";

	/**
	 * Keys in the getPreferences store, written by savePlaybackState; refreshList reads
	 * PREF_LIST_INDEX back to scroll the list.
	 */
	static final String PREF_PLAYER_STATE = "playerState";
	static final String PREF_CURRENT_TRACK = "currentTrack";
	static final String PREF_LIST_INDEX = "listIndex";

private static boolean firstRun = true;

/**
 * -1 means not chosen yet; onCreate fills it from ColorUtils.getDefaultColorId, and the name of
 * that color is the fallback text when a share message would be empty.
 */
int accentIndex = -1;

protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;

/**
 * The trackInfo fields are the content of the track-info dialog: showTrackInfoFor writes them,
 * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across recreation so
 * an open dialog shows the same text.
 */
boolean showingTrackInfo;
String trackInfoAlbum;
String trackInfoTitle;
String trackInfoArtist;
String trackInfoYear;
String trackInfoShoutcast;
String trackInfoDescription;
int trackInfoScrollY;
/**
 * Non-null while a lookup for this item is pending; it is saved as a Parcelable so a recreated
 * activity can restart the lookup.
 */
AudioItem pendingTrackItem;
/**
 * The running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
 * it.
 */
TrackInfoTask trackInfoTask;
/**
 * URI for which a live-stream page fetch is skipped; isDifferentFromLastHtml compares against it.
 * volatile makes a write on one thread visible to reads on another.
 */
volatile String lastBadHtml;

/**
 * The last text given to setTitleText, kept even when the title view is missing so
 * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
 * string.
 */
private String statusText;
/**
 * When true, the next refreshList or service connection starts playback at index 0 and clears it;
 * onCreate resets it to false.
 */
private boolean restorePending;

/**
 * True when the resource arrays call for expansion by the playlist manager; decides whether onStop
 * saves the list and whether onRestart reloads it.
 */
private boolean playlistExpandable;
/**
 * -1 in both means no sound request pending; otherwise they hold the context-menu action and track
 * index to resume after a permission answer.
 */
private int pendingRequestCode = -1;
private int pendingRingtoneIndex = -1;
/**
 * Whether the options menu keeps its refresh item; only lists built through the playlist manager
 * get it.
 */
private boolean needRefreshAction;
/**
 * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts the
 * animation once refreshMenuItem is found.
 */
private boolean startProgressWhenReady;
private MenuItem refreshMenuItem;

private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

/**
 * Overwritten in onStart from PodcastPreferences.getPlayerType.
 */
private PlayerType playbackType = PlayerType.STREAM;
private ImageButton playButton;
private ImageButton pauseButton;
private Toast toast = null;
/**
 * Both tints start at the same value; applyThemeColor replaces them with the theme's active color
 * and a dimmed inactive color.
 */
private int activeColor = Color.WHITE ^ 0x20000000, inactiveColor = Color.WHITE ^ 0x20000000;
private Playlist playlist;
/**
 * bindRequested blocks a second bindService call while a connection is still pending; onStop
 * unbinds when either flag is set, so a bind that never connected is still released.
 */
private boolean serviceBound = false, bindRequested = false;
  private boolean cacheBound;
  private AudioService audioService;
  private AudioCacheService cacheService;
private CacheBinding cacheBinding;
private SetRingtoneReceiver ringtoneReceiver;
private AudioServiceReceiver audioServiceReceiver;
private PlaylistManagerReceiver playlistReceiver;
private AudioCacheServiceReceiver cacheReceiver;
private CacheSyncTask cacheSyncTask;
private int toolbarColor;

private boolean ringtoneMenuEnabled = true;
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean shareActionEnabled = true;

private SeekBar seekBar;
private TextView currentTimeView, totalTimeView;
private TextView titleView;
private View trackInfoView;

/*
 * Toggles the visibility of currentTimeView on each tick so that it blinks
 */
private boolean blinkVisible = false;

/**
 * Each run flips the time view between visible and invisible. It is started when playback is
 * paused and stopped, with the view forced visible, on Playing, Preparing and Stopped.
 */
private Blinker blinkTask = new Blinker(new Runnable() {
	@Override
	public void run() {
		if (currentTimeView != null) {
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkVisible = !blinkVisible; // switch the toggle state
		}
	}
});

/**
 * Created with no Looper argument, so it posts to the thread that builds the activity;
 * showTrackInfoFor and onPrepareDialog use it to run dialog work there.
 */
private final Handler uiHandler = new Handler();
/**
 * Self-rescheduling tick: each run copies the service position into the seek bar and time text,
 * then posts itself again after 1000 ms only while the service still reports playing, so the chain
 * ends on its own after pause or stop.
 */
private Runnable seekUpdater = new Runnable()
{
	@Override
	public void run() {
		if (audioService != null) {
			if (seekBar != null) {
				// Get the current position
				int position = audioService.getCurrentPosition();
				// -1 is the service's answer when no position is available; the time text then
				// falls back to 0:00.
				if (position != -1)
				{
					// Update the seek bar
					seekBar.setProgress(position);
					// Update the time display
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					// Position query failed
					seekBar.setProgress(position);
					// Update the time display
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// ...then schedule another update
					seekBar.postDelayed(seekUpdater, 1000);
				}
			}
		}
	}
};

/**
 * Builds the share line from an item's tags. Examples: title "Song", artist "A", year "1999" gives
 * "Song (A, 1999)"; title "Song" with only album "B" gives "Song (B)"; no tags gives "Song". An
 * item with no title yields just its URI, and an item with a link appends its URI after a space.
 * The result is always wrapped in the listening_to format, even for a null item.
 */
private String buildNowPlayingText(AudioItem audioItem)
{
	String nowPlaying = "";
	String title = "";
	String artist = "";
	String album = "";
	String year = "";

	if (audioItem!=null)
	{
		title = audioItem.title;
		if (title != null && title.length() > 0)
		{
			artist = audioItem.artist;
			album = audioItem.album;
			year = audioItem.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasArtist || hasAlbum || hasYear)
			{
				// Parts are joined with ", " in the order artist, album, year, skipping any that
				// are null or empty; the opening parenthesis is only added when at least one is
				// present.
				nowPlaying = title + " (";
				if (hasArtist)
				{
					nowPlaying += artist;
					if (hasAlbum)
					{
						nowPlaying += ", " + album;
					}
					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					nowPlaying += album;
					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasYear)
				{
					nowPlaying += year;
				}
				nowPlaying += ")";
			}
			else
			{
				nowPlaying = title;
			}
			if (audioItem.hasLink())
			{
				if (nowPlaying.length() > 0) nowPlaying += " ";
				nowPlaying += audioItem.uri;
			}
		}
		else
		{
			String uri = audioItem.uri;
			if (uri != null && uri.length() > 0) {
				nowPlaying = audioItem.uri;
			}
		}
	}
	return getString(R.string.listening_to, nowPlaying);
}

/**
 * Second step of setting a sound, after write-settings access. The pending fields are stored first
 * because the answer to a runtime permission request arrives later in onRequestPermissionsResult,
 * which reads pendingRingtoneIndex. With permission already granted the sound is set at once;
 * request codes other than the three sound actions do nothing but still clear the pending state.
 */
private void requestSoundPermission(int requestCode, int ringtoneIndex)
{
	String permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";

	pendingRequestCode = requestCode;
	pendingRingtoneIndex = ringtoneIndex;

	if (ContextCompat.checkSelfPermission(this, permissionName) != PackageManager.PERMISSION_GRANTED) {
		// When the system says a rationale should be shown, the request is only made after the
		// user confirms the dialog; declining or cancelling clears the pending request so no stale
		// index is reused.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionName)) {
			showPermissionDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio93813.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRingtoneIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneIndex = -1;
					}
				}
			);
		} else {
			// No rationale needed: the system dialog is shown directly, with the context-menu id
			// as request code.
			ActivityCompat.requestPermissions(this, new String[]{permissionName}, requestCode);
		}
	} else {
		// Permission is already granted
		switch (requestCode) {
			case CONTEXT_MENU_RINGTONE:
				setAsSound(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				setAsSound(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				setAsSound(ringtoneIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneIndex = -1;
	}
}

/**
 * Asks the playlist manager to load the saved JSON copy of this playlist, accepting it only within
 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
 * latter makes PlaylistManagerReceiver expand the playlist from resources instead.
 */
private void loadPlaylistWithMaxAge(long maxAgeMillis)
{
	Intent intent = new Intent("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.LOAD",
			null,
			this,
			Audio93813_PlaylistManager.class);
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", "Audio93813_playlist.json");
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(intent);
}

/**
 * Populate and show the Track Info dialog.
 * @param trackMetadata the result of a metadata lookup
 */
void showTrackInfoFor(final AudioItem audioItem, final TrackMetadata trackMetadata) {
	// Clearing the task and pending item first means onSaveInstanceState no longer stores a
	// finished lookup. The dialog work is posted to uiHandler so the views are touched on the
	// thread the handler belongs to, whichever thread the result arrives on.
	trackInfoTask = null;
	pendingTrackItem = null;

	if (uiHandler != null) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The progress dialog is removed, not just dismissed, so the next showDialog for
				// it builds a fresh one.
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				// Reference comparison: only the very object TrackMetadata.empty() returns counts
				// as no data, and that path shows just the item title and no listener block.
				if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
					String counts = "";

					final String separator = System.getProperty("line.separator");

					// Example: item title "Radio X" and song title "News" give "Radio X", two line
					// separators, then "News".
					if (trackMetadata.getSongTitle().length() > 0) {
						trackInfoTitle = audioItem.title + separator + separator + trackMetadata.getSongTitle();
					}
					else
					{
						trackInfoTitle = audioItem.title;
					}

					// A nonzero status is shown as online; the listener, peak, maximum and bitrate
					// lines follow, one per line, all in one text block shown under the shoutcast
					// heading.
					if (trackMetadata.status != 0) {
						counts += getString(R.string.metadata_status_online);
					} else {
						counts += getString(R.string.metadata_status_offline);
					}
					counts += separator;
					counts += getString(R.string.metadata_current_listeners, trackMetadata.currentListeners,
							trackMetadata.uniqueListeners);
					counts += separator;
					counts += getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
					counts += separator;
					counts += getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
					counts += separator;
					counts += getString(R.string.metadata_bitrate, trackMetadata.bitrate);

					trackInfoShoutcast = counts;
				}
				else
				{
					trackInfoTitle = audioItem.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are always cleared on this path, so onPrepareDialog hides
				// those three sections for a lookup result.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showDialog builds the dialog once through onCreateDialog; onPrepareDialog copies
				// these fields into it on every show.
				showDialog(DIALOG_TRACK_INFO);

				isDifferentFromLastHtml(audioItem.uri);
			}
		});
	}
}

/**
 * Ends the running lookup: its task and pending item are dropped.
 */
void stopRetrievingTrackInfo() {
	// Does not cancel the task itself; callers that need it stopped must cancel it first, as the
	// progress dialog's cancel handler does.
	trackInfoTask = null;
	pendingTrackItem = null;
}

/**
 * Readies the track-info dialog for the fields just set: it opens scrolled to the top.
 */
void displayTrackInfo() {
	trackInfoScrollY = 0;
}

/**
 * Pauses playback while the track information is shown, as the pause button does.
 */
void pausePlayer() {
	// Goes through startService with the service's own pause action, as the pause button does,
	// rather than calling the bound service directly; nothing happens before the service is
	// connected.
	if (audioService != null) {
		startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	}
}

private void updateShuffleIndicator(PlayMode shufflePlayMode)
{
  // SHUFFLE only changes the tint and keeps the current drawable; every other mode resets the
  // drawable and uses the inactive tint.
  ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
  if (shuffleIndicator != null) {
    switch (shufflePlayMode)
    {
      case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;
      case SEQUENTIAL:
	  default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				break;
    }
  }
}

private void setShuffleMode(PlayMode playMode, String toastMessage)
{
	if (playlist != null) {
		playlist.playMode = playMode;
		if (playMode == PlayMode.SHUFFLE) {
			playlist.shuffle();
		}
	}

	Playlist playingPlaylist = null;
	if (audioService != null) playingPlaylist = audioService.getPlaylist();

	if (playingPlaylist != null)
	{
		// Only reshuffle the playing playlist if its order differs from this one
		playingPlaylist.playMode = playMode;
		if (playMode == PlayMode.SHUFFLE) {
			boolean orderChanged = true;
			if (playlist != null)
			{
				// With no activity list, the playing list is always reshuffled; otherwise only
				// when hasSameOrder reports a different order.
				orderChanged = !playingPlaylist.hasSameOrder(playlist);
			}
			if (orderChanged)
			{
				playingPlaylist.shuffle();
			}
		}
	}
	updateShuffleIndicator(playMode);

	// Save the current shuffle mode
	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", playMode.name());
			editor.commit();
		}
	}

	if (toastMessage != null && toastMessage.length() > 0)
	{
		showToast(toastMessage);
	}
}

private void updateRepeatIndicator(RepeatMode repeatMode)
{
  ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
  if (repeatIndicator != null) {
    switch (repeatMode)
    {
      case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

				repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

				break;
    }
  }
}

private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
{
	if (audioService != null) audioService.setRepeatMode(repeatMode);

	if (playlist != null) playlist.repeatMode = repeatMode;
	updateRepeatIndicator(repeatMode);

	// Save the current repeat mode
	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if (preferences != null) {
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}

	if (toastMessage != null && toastMessage.length() > 0)
	{
		showToast(toastMessage);
	}
}

private void expandPlaylist()
{
	Intent intent = new Intent("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio93813_PlaylistManager.class);

	Playlist.Builder playlistBuilder = new Playlist.Builder(this);
	// The same name is given to the resource-built list in onCreate.
	playlistBuilder.name = "Audio93813/playlist_526645_550641_93813";
	playlistBuilder.type = Type.AUTOMATIC;
	playlistBuilder.playMode = getShuffleMode();
	playlistBuilder.repeatMode = getRepeatMode();
	playlistBuilder.className = getClass().getName();

	Audio93813_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93813_track_files);
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93813_track_titles);
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93813_track_descriptions);
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93813_track_types);
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", "Audio93813_playlist.json");
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	startRefreshAnimation();
}

/**
 * Creates the adapter on first use and afterwards only swaps in the new playlist, so list state
 * held by the adapter survives. It then scrolls to the index stored by savePlaybackState, 0 when
 * none.
 */
private void refreshList() {
	if (recyclerView != null) {
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio93813));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int position = preferences.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		// A pending restore starts index 0 only if the service is stopped, or paused on a
		// different list; a service already playing, or paused on this same list, is left alone.
		if (restorePending && playlist != null && audioService != null)
		{
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				// First list item will begin playing
				playTrackAt(0);
			}

			restorePending = false;
		}
	}
}

/**
 * Gets the current repeat mode from the shared preferences.
 * If none can be read, falls back on the repeat mode of the
 * current playlist, then of the audio service, then on OFF.
 * @return the current repeat mode
 */
private RepeatMode getRepeatMode() {
	// Enum valueOf throws IllegalArgumentException for a stored name that matches no constant and
	// never returns null, so the fallback chain below is reached only when getSharedPreferences
	// returns null.
	RepeatMode repeatMode = null;

	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if (preferences != null) {
		repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	if (repeatMode == null) {
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		} else if (audioService != null) {
			repeatMode = audioService.getRepeatMode();
		} else {
			repeatMode = RepeatMode.OFF;
		}
	}
	return repeatMode;
}

/**
 * Gets the current shuffle mode from the shared preferences.
 * If none can be read, falls back on the shuffle mode of the
 * current playlist, then of the audio service, then on SEQUENTIAL.
 * @return the current shuffle mode
 */
private PlayMode getShuffleMode() {
	// Same rules as getRepeatMode: a stored name outside PlayMode makes valueOf throw, and the
	// fallbacks run only without a preferences object.
	PlayMode shuffleMode = null;

	SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	if (preferences != null) {
		shuffleMode = PlayMode.valueOf(preferences.getString("PLAYLIST_MODE", PlayMode.SEQUENTIAL.name()));
	}

	if (shuffleMode == null) {
		if (playlist != null) {
			shuffleMode = playlist.playMode;
		} else if (audioService != null) {
			shuffleMode = audioService.getPlayMode();
		} else {
			shuffleMode = PlayMode.SEQUENTIAL;
		}
	}
	return shuffleMode;
}

/**
 * Receives the bound AudioService through ServiceBinder's serviceReference. After refreshing the
 * seek bar it reconciles playlists: a service with no list or an empty list is given this one, and
 * a service holding a matching list keeps its own instance, which the activity and adapter then
 * adopt so both sides share one object and one current index. A differing list in the service is
 * left untouched.
 */
private ServiceConnection playerConnection = new ServiceConnection()
{
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		audioService = (AudioService) binder.serviceReference.get();
		serviceBound = true;
		updateSeekBar();

		// Connecting while the service is paused starts the blinking time at once, since no
		// STATE_CHANGED broadcast will arrive for a state already reached.
		if (audioService.getState() == PlaybackState.Paused)
		{
			if (blinkTask != null)
			{
				blinkTask.start();
			}
		}

		if (playlist != null && audioService != null) {
			Playlist otherPlaylist = audioService.getPlaylist();
			if (otherPlaylist == null || otherPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				// Clears the service's playlistChange counter and resume request, as playTrackAt
				// does when it hands over a list.
				audioService.playlistChange = 0;
				audioService.setResumeRequested(false);
			} else if (playlist.matches(otherPlaylist)) {
				playlist = otherPlaylist;
				audioService.playlistChange = 0;
				audioService.setResumeRequested(false);
				// recyclerView is set in onCreate, before onStart binds, so it is present by the
				// time this callback runs.
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(otherPlaylist);
				}
			}

			if (restorePending) {
				playTrackAt(0);
				restorePending = false;
			}
		}

		// Indicators come from the stored preferences, not from the service, so a mode chosen in
		// this activity wins over the service's.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		serviceBound = false;
	}
};

/**
 * On connection the cache service is pointed at this activity's cache file before anything else
 * reads it, then a CacheSyncTask reconciles every row's cache state with the disk and the player
 * in the background.
 */
private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		ServiceBinder binder = (ServiceBinder) service;
		cacheService = (AudioCacheService) binder.serviceReference.get();
		cacheBound = true;

		cacheService.selectCacheFile("Audio93813_cache.dat");
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = Audio93813.this;
		cacheSyncTask.execute();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheBound = false;
		// Disconnection only clears flags; cacheService keeps its last reference.
		cacheBinding = null;
	}
};

private void playTrackAt(int position)
{
	if (playlist != null) playlist.setCurrentIndex(position);
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem track = null;
	if (adapter != null) track = adapter.getItem(position);
	if (track != null) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistChange = 0;
			audioService.setResumeRequested(false);

			// The play request is sent as a started-service intent carrying the index, which keeps
			// the service running independently of the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing titleView makes the next updateSeekBar take the service's now-playing text,
			// because it only sets the title while titleView is null; setTitleText then finds the
			// view again.
			titleView = null;

			// If the binding is not up yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the seek bar when it arrives.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
}

/**
 * Checks run in order: external storage mounted, playlist present, index valid, item present, item
 * not a live stream, and for ringtones a phone radio. Each failure shows its own toast; only when
 * all pass does SetRingtoneService get the item, the asset folder and the RingtoneManager type.
 * type must be one of the three sound types, or getSoundTypeName throws on the live-stream and
 * no-storage paths.
 */
private void setAsSound(int position, int type) {
	String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
      	if (playlist != null) {
					AudioItem audioItem = null;
					if (playlist.isValidIndex(position)) {
						audioItem = playlist.getItem(position);
					}

					if (audioItem != null) {
	      		if (audioItem.source.isLiveStream()) {
	      			String toastMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
	      			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
	      		} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
	      			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	      		} else {
		  				Intent intent = new Intent(this, SetRingtoneService.class);
		  				intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
		  				intent.putExtra("com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_TYPE", type);
		  				startService(intent);
	     			}
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
		    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
      } else {
  			String toastMessage = getString(R.string.unable_to_set_no_external_storage,
  					getSoundTypeName(type));
  			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
      }
}

/**
 * Looks the view up only while the cached field is null; onStop clears titleView and seekBar so a
 * restart finds them again.
 */
private void setCurrentTimeText(String timeText)
{
	if (currentTimeView == null) {
		currentTimeView = findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(timeText);
	}
}

/**
 * statusText is stored before any view lookup, so the text survives into onSaveInstanceState even
 * when the layout has no title view.
 */
private void setTitleText(String title) {
	statusText = title;

	if (titleView == null) {
		titleView = findViewById(R.id.track_title);
	}
	if (titleView != null) {
		titleView.setText(title);
	}
}

private void setTotalTimeText(String timeText) {
	if (totalTimeView == null) {
		totalTimeView = findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
		totalTimeView.setText(timeText);
	}
}

/**
 * Evaluates to "audio_event": "Audio" lowercased with "_event" appended.
 */
private static String getAnalyticsEventName() {
	return "Audio".toLowerCase() + "_event";
}

/**
 * Maps a RingtoneManager type to its display name; any other type throws IllegalArgumentException,
 * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
 */
private String getSoundTypeName(int type) {
	String name = "";
	switch (type) {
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
			throw new IllegalArgumentException("Invalid type: " + type);
	}
	return name;
}

/**
 * -1 means no swatch color: the active color then becomes the contrast color of the toolbar theme
 * background, or keeps its previous value when no toolbar theme attribute resolves (id 0). The
 * inactive color starts equal to the active one and is replaced by a dimmed blend whenever a
 * toolbar theme exists.
 */
private void applyThemeColor(int swatchColor)
{
	if (swatchColor != -1) {
		activeColor = swatchColor;
	} else {
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int defaultColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
			activeColor = ThemeUtils.getContrastColor(defaultColor);
		}
	}
	inactiveColor = activeColor;

	// Derive the inactive color from the toolbar theme
	int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	if (toolbarTheme != 0) {
		inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), activeColor);
	}

	ImageView playControl = findViewById(R.id.play);
	if (playControl != null) {
		playControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}

	ImageView pauseControl = findViewById(R.id.pause);
	if (pauseControl != null) {
		pauseControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}

	TextView titleText = findViewById(R.id.track_title);
	if (titleText != null) {
		titleText.setTextColor(activeColor);
	}
	TextView currentTime = findViewById(R.id.time_current);
	if (currentTime != null) {
		currentTime.setTextColor(activeColor);
	}
	
	ImageView prevControl = findViewById(R.id.prev);
	if (prevControl != null) {
		prevControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextControl = findViewById(R.id.next);
	if (nextControl != null) {
		nextControl.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	}
	// The shuffle and repeat indicators get the inactive tint here whatever their mode; the
	// mode-specific tint comes from updateShuffleIndicator and updateRepeatIndicator, which run
	// again when the service connects or a playlist arrives.
	ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	}
	TextView totalTime = findViewById(R.id.time_total);
	if (totalTime != null) {
		totalTime.setTextColor(activeColor);
	}
}

/**
 * First step for setting a sound when the app may not write system settings. Confirming opens the
 * system screen for this package with request code 50, which onActivityResult matches; declining
 * or cancelling clears the pending request.
 */
private void requestWriteSettingsPermission(int requestCode, int ringtoneIndex) {
	pendingRequestCode = requestCode;
	pendingRingtoneIndex = ringtoneIndex;

	showPermissionDialog(getString(R.string.write_settings_permission_request),
	new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.callevio.grpkhtinbf"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRingtoneIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingRingtoneIndex = -1;
					break;
			}
		}
	}, new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingRingtoneIndex = -1;
		}
	});
}

/**
 * Saves the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION), so refreshList
 * can scroll back to it. The player state name and current track index are written only while a
 * playlist exists. Runs on every onPause and before a refresh.
 */
private void savePlaybackState() {
  if (layoutManager == null) return;

  int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
  if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
  SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
  if (preferences != null) {
    SharedPreferences.Editor editor = preferences.edit();
    if (editor != null) {
      editor.putInt(PREF_LIST_INDEX, listIndex);
      if (playlist != null) {
        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }
}

private void updatePlayPauseButtons(boolean playing) {
	// Pause is shown only while playing and while the service holds this list, so playback of
	// another list leaves the play button visible; exactly one of the two buttons is visible
	// afterwards.
	boolean isReallyPlaying = playing && isPlayingThisPlaylist();
	if (playButton == null) {
		playButton = findViewById(R.id.play);
	}
	if (playButton != null) {
		playButton.setVisibility(isReallyPlaying ? View.GONE : View.VISIBLE);
	}

	if (pauseButton == null) {
		pauseButton = findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		pauseButton.setVisibility(isReallyPlaying ? View.VISIBLE : View.GONE);
	}
}

/**
 * Updates the displayed SeekBar according to the status of audioService
 */
private void updateSeekBar()
{
	// The seek bar is looked up on every call because onStop clears the field. The bar is enabled
	// only while the service holds this list; with no track loaded its progress is reset to 0 and
	// the listener is still installed.
	seekBar = findViewById(R.id.seekbar);
	if (seekBar != null) {
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isTrackLoaded()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				// -1 from getDuration shows 0:00 for the total, as -1 from getCurrentPosition does
				// for the current time.
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormatter.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// seekUpdater reposts itself while playback continues
					seekBar.postDelayed(seekUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			// A new listener replaces the old on each call. Only user drags are acted on; the seek
			// is sent to the service only if it still holds this list, while the time text follows
			// the thumb in any case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingThisPlaylist()) audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				}

				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override public void onStopTrackingTouch(SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
		}
	}
}

private void playPrevious() {
	// When the service holds this list the step is delegated to it through its previous action;
	// otherwise only the activity's own list moves back and the rows are redrawn, without starting
	// playback.
	if (isPlayingThisPlaylist()) {
		Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		startService(intent);
	} else {
		if (playlist != null) {
			playlist.previous();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
}

private void playNext()
{
	if (isPlayingThisPlaylist()) {
		Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		startService(intent);
	} else {
		if (playlist != null) {
			playlist.next(AdvanceReason.MANUAL);
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
}

private boolean isPlayingThisPlaylist() {
	// True whenever the service holds a list that matches this one, whatever its state, including
	// paused or stopped; both audioService and playlist must be non-null.
	return audioService != null
			&& playlist != null
			&& playlist.matches(audioService.getPlaylist());
}

/**
 * One Toast is created lazily and reused, only its text changing, so quick taps on shuffle or
 * repeat update the message in place.
 */
private void showToast(String toastMsg) {
	if (toastMsg != null && toastMsg.length() > 0) {
		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(toastMsg);
			toast.show();
		}
	}
}

/**
 * With no refresh menu item yet, the request is remembered in startProgressWhenReady, which
 * onCreateOptionsMenu acts on and onSaveInstanceState stores.
 */
private void startRefreshAnimation() {
	if (refreshMenuItem != null) {
		MenuItemCompat.expandActionView(refreshMenuItem);
		startProgressWhenReady = false;
	} else {
		startProgressWhenReady = true;
	}
}

/**
 * Always clears the deferred flag, so a stop that comes before the menu exists cancels a pending
 * start.
 */
private void stopRefreshAnimation() {
	if (refreshMenuItem != null) {
		MenuItemCompat.collapseActionView(refreshMenuItem);
	}
	startProgressWhenReady = false;
}

/**
 * Both buttons share one listener, which tells them apart by the which argument; back or an
 * outside touch goes to the cancel listener instead.
 */
private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
}

/**
 * Hands the current list to the manager through its static slot, then asks it to write the JSON
 * file that loadPlaylistWithMaxAge reads; the PLAYLIST_SAVED broadcast needs no action.
 */
private void savePlaylist() {
	Intent intent = new Intent("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.action.SAVE",
			null,
			this,
			Audio93813_PlaylistManager.class);
	intent.putExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.FILENAME", "Audio93813_playlist.json");
	Audio93813_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}

/**
 * Before API 23 (M) there is no runtime write-settings permission, so the answer is always true.
 */
private boolean canWriteSettings()
{
	boolean hasPermission = true;
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		hasPermission = Settings.System.canWrite(this);
	}
	return hasPermission;
}

/**
 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none,
 * and that hides the ringtone menu item and refuses ringtone setting.
 */
private boolean hasPhoneService()
{
	boolean hasService = true;
	TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	if (telManager != null) {
		hasService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	return hasService;
}

/**
 * Rotation of the default display, recorded in onCreate.
 */
private int lastRotation = -1;

@Override public void onBackPressed() {
	super.onBackPressed();
}

@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Background reconciliation of the cache service's per-URI records with the files on disk and the
 * player, run after the cache service connects. It reads the activity's fields from the worker
 * thread through the activity reference, stops early once cancelled (onStop cancels it), and
 * returns whether any record changed so onPostExecute can redraw rows.
 */
final class CacheSyncTask extends AsyncTask {
	Audio93813 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean dataChanged;

		if ((activity.playlist != null) && (activity.cacheService != null)) {
			boolean storageAvailable = CacheSettings.isStorageAvailable();
			boolean queueDownloads = CacheSettings.isAutoCacheEnabled();

			if (activity.audioService != null) {
				boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
				// When another list is playing, every item is compared against AudioItem.empty().
				// The status broadcasts below also require playingThisList, so they fire only
				// for this list's playing item.
				AudioItem playingItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int max = activity.playlist.size();
				dataChanged = false;
				for (int ii = 0; (ii < max) && (!isCancelled()); ii++) {
					AudioItem audioItem = activity.playlist.getItem(ii);
					if (audioItem != null) {
						String audioUri = audioItem.uri;
						boolean isPlayingItem = audioItem.isSameItem(playingItem);

						// Only URIs the cache service already knows are reconciled in this block.
						// A QUEUED entry is downloaded when auto-caching is on and the item is
						// cacheable and not live; a PLAYING or STREAMING mark on any item other
						// than this list's playing one becomes STOPPED.
						if (activity.cacheService.contains(audioUri)) {
							CacheItem cacheItem = activity.cacheService.getItem(audioUri);
							// Nothing is deleted here. A cached entry only loses its cached mark when
							// storage is unavailable, the URI is null or empty, or the
							// cached file no longer exists on disk.
							boolean fileUnavailable = (!storageAvailable)
									|| (activity.cacheService == null)
									|| (audioUri == null)
									|| (audioUri.length() == 0)
									|| (!(new File(activity.cacheService.getPath(audioUri))).exists());
							if (cacheItem.cached && fileUnavailable) {
								activity.cacheService.setCompleted(audioUri, false);
								dataChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							if (queueDownloads && (state == CacheItem.CacheState.QUEUED)) {
								if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
									activity.cacheService.download(audioItem.uri, false, false);
								}
							} else if (((state == CacheItem.CacheState.PLAYING)
									|| (state == CacheItem.CacheState.STREAMING))
									&& (!playingThisList || !isPlayingItem)) {
								activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
								dataChanged = true;
							}
						}

						// The playing item's cache state is set to mirror the player: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped player leaves it
						// as it is.
						if ((playingThisList && isPlayingItem)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
									dataChanged = true;
								} else {
									activity.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
									dataChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
								dataChanged = true;
							}
						}
					}
				}
			} else {
				// Without an audio service there is no playing item, so only the cached-file check runs.
				int max = activity.playlist.size();
				dataChanged = false;
				for (int ii = 0; (ii < max) && (!isCancelled()); ii++) {
					AudioItem audioItem = activity.playlist.getItem(ii);
					if (audioItem != null) {
						String audioUri = audioItem.uri;
						// Only entries marked cached are checked here; queued or playing states
						// are not touched when no audio service is bound.
						if (activity.cacheService.contains(audioUri) && activity.cacheService.getItem(audioUri).cached) {
							boolean fileUnavailable = (!storageAvailable)
									|| (activity.cacheService == null)
									|| (audioUri == null)
									|| (audioUri.length() == 0)
									|| (!(new File(activity.cacheService.getPath(audioUri))).exists());
							if (fileUnavailable) {
								activity.cacheService.setCompleted(audioUri, false);
								dataChanged = true;
							}
						}
					}
				}
			}
		} else {
			dataChanged = false;
		}

		// Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
		return new Boolean(dataChanged);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean resultBoolean = (Boolean)result;
		// A cancelled task redraws nothing, and no redraw happens when nothing changed.
		if (!isCancelled() && resultBoolean && activity.recyclerView != null) {
			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}

@Override
protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio93813_activity_title);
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
protected boolean isDetailActivity()
{
	return false;
}

@Override
protected boolean isParentReachable() {
	// Delegates to the shared static NavigationHelper with the "material" key.
	return (navigationHelper.isReachable(this, "material"));
}

@Override
protected boolean isToolbarEnabled() {
	return true;
}

private boolean isDifferentFromLastHtml(String uri) {
	// A null URI counts as not different, so a live stream with no URI goes straight to an empty
	// track-info dialog instead of a fetch.
	return (uri != null && (!uri.equals(lastBadHtml)));
}

/**
 * Hands the given playlist to the audio service, keeping the service's
 * current track selected if the service was playing the same source.
 */
private void applyPlaylistToService(Playlist newPlaylist) {
	// A service with no list simply receives the new one without any index or state copying. When
	// the service's list is a different object from the activity's current list, it must match
	// newPlaylist or the method returns and the service keeps its list. The service's current
	// index is kept only if it still points at the item the service reports as current; otherwise
	// that item is searched in newPlaylist by identity, then by URI. Example: service index 3 no
	// longer holding the playing item Y, and Y found at 5, selects 5.
	if (audioService != null && newPlaylist != null) {
		Playlist otherPlaylist = audioService.getPlaylist();
		if (otherPlaylist != null) {
			Playlist.validate();
			if (!otherPlaylist.sameAs(playlist)) {
				if (!otherPlaylist.matches(newPlaylist)) {
					return;
				}
				int otherTrackIndex = otherPlaylist.getCurrentIndex();
				if (otherTrackIndex == -1 || !AudioItem.areSame(otherPlaylist.getItem(otherTrackIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						otherTrackIndex = newPlaylist.indexOf(item);
						if (otherTrackIndex == -1) {
							otherTrackIndex = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						otherTrackIndex = -1;
					}
				}

				// An index of -1 (item not found) leaves newPlaylist's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(otherTrackIndex)) {
					newPlaylist.setCurrentIndex(otherTrackIndex);
				}
			}
			// The service's playback state is copied into the new list before it replaces the old
			// one, so the rows show the same state.
			newPlaylist.playerState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playlistChange = 0;
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneIndex != -1) {
					requestSoundPermission(pendingRequestCode, pendingRingtoneIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
			break;
	}
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onClick(View view) {
	if (view != null) {
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playlistChange = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) trackIndex = playlist.getCurrentIndex();
				intent.putExtra("com.callevio.grpkhtinbf.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			playPrevious();
		} else if (viewId == R.id.next) {
			playNext();
		} else if (viewId == R.id.indicator_shuffle) {
			PlayMode shuffleMode = getShuffleMode();
			if (shuffleMode == PlayMode.SEQUENTIAL) {
				setShuffleMode(PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}
}

@Override
public final void onTrackClick(int position) {
	if (position >= 0) {
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
}

@Override
public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
	if (playlist != null) {
		if (playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	boolean result = false;

	// Each menu item carries the track position as its item id and the action as its group id (see
	// onCreateTrackContextMenu). An id of -1 is passed to the superclass.
	int trackIndex = item.getItemId();
	boolean needSuper = (trackIndex == -1);
	if (!needSuper) {
		switch (item.getGroupId()) {
			// Each sound action first needs write-settings access: with it the flow goes on to the
			// storage permission step, without it the settings screen is offered first. The
			// pending action and index are carried through both steps.
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(CONTEXT_MENU_RINGTONE, trackIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, trackIndex);
					}
				}
				break;
			// Shares the text built from the chosen row's tags, falling back to the accent color's
			// name when it comes out empty; failures show a toast and start nothing.
			case CONTEXT_MENU_SHARE: {
				Intent intent = null;
				if (shareMenuEnabled) {
					String nowPlaying = "";
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ColorUtils.getName(this, accentIndex));
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
				break;
			// Cacheable, non-live items are downloaded through the bound cache service, or through
			// a DOWNLOAD intent with AUTOPLAY false when it is not bound; other items are skipped
			// without a message.
			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isCacheable() && (!audioItem.source.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent cacheIntent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
			}
				break;
			// Same as the download case but asks for autoplay: the direct call passes true as its
			// last argument, and the intent sets AUTOPLAY, which lets AudioCacheServiceReceiver
			// start the row when the file is ready.
			case CONTEXT_MENU_STREAM: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioItem.isCacheable() && (!audioItem.source.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent cacheIntent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
				break;
			case CONTEXT_MENU_DELETE_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFromCache(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.callevio.grpkhtinbf.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.callevio.grpkhtinbf.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
			}
				break;
			// Needs a bound cache service; without one nothing happens.
			case CONTEXT_MENU_REMOVE_FROM_CACHE: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
			}
				break;
			case CONTEXT_MENU_PLAY_ITEM:
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PLAY:
				playTrackAt(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this list and the chosen row is its
			// current track; a pause on any other row is ignored.
			case CONTEXT_MENU_PAUSE: {
				if (audioService != null) {
					boolean isCurrentTrack = false;
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							isCurrentTrack = playlist.isCurrent(trackIndex);
						}
					}

					if (isCurrentTrack) {
						audioService.playlistChange = 0;
						audioService.setResumeRequested(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			} break;
			case CONTEXT_MENU_STOP: {
				if (audioService != null) {
					boolean isCurrentTrack = false;
					if (playlist != null) {
						if (playlist.matches(audioService.getPlaylist())) {
							isCurrentTrack = playlist.isCurrent(trackIndex);
						}
					}

					if (isCurrentTrack) {
						audioService.playlistChange = 0;
						audioService.setResumeRequested(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			} break;
			// On the service's current track the player is rewound to 0 and the stored cache
			// position cleared; on any other row only the stored cache position is cleared, which
			// needs the cache service. Rows are redrawn only when something changed.
			case CONTEXT_MENU_RESET: {
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.playlistChange = 0;
						audioService.setResumeRequested(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(trackIndex), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} break;
			// Shows the progress dialog for the chosen item; onPrepareDialog sees pendingTrackItem
			// and starts the lookup.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			default:
				needSuper = true;
				break;
		}

		if (!needSuper) result = true;
	}

	if (needSuper) result = super.onContextItemSelected(item);

	return result;
}

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setToolbarTitle(R.string.Audio93813_activity_title);

	ViewStub stub = findViewById(R.id.music_controls);
	if (stub != null) {
		stub.setLayoutResource(R.layout.music_controls);
		stub.setInflatedId(View.NO_ID);
		// inflate returns the inflated view; a null result hides the stub's area.
		if (stub.inflate() == null) {
			stub.setVisibility(View.GONE);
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

	ImageButton prevButton = findViewById(R.id.prev);
	if (prevButton != null) {
		prevButton.setOnClickListener(this);
	}
	ImageButton nextButton = findViewById(R.id.next);
	if (nextButton != null) {
		nextButton.setOnClickListener(this);
	}
	ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
	if (shuffleIndicator != null) {
		shuffleIndicator.setOnClickListener(this);
	}
	ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
	if (repeatIndicator != null) {
		repeatIndicator.setOnClickListener(this);
	}

	this.recyclerView = findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);

	if (accentIndex == -1) {
		accentIndex = ColorUtils.getDefaultColorId(this);
	}

	boolean restoredTrackInfo = false;
	if (savedInstanceState != null) {
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		// Keys must match those written in onSaveInstanceState, including "LastBad7Html" as
		// spelled.
		lastBadHtml = savedInstanceState.getString("LastBad7Html");
		pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
		// A dialog that was open or a lookup that was pending both count as restored track info;
		// either one changes the age limit below.
		restoredTrackInfo = showingTrackInfo || (pendingTrackItem != null);
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null) {
			setTitleText(statusText);
		}

		startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	restorePending = false;

	// While the manager is idle the list is either loaded from its saved copy (expandable lists,
	// answered by broadcast) or built synchronously from resource arrays and shown at once. While
	// the manager is busy no new request is started; on a fresh start the expandable flag is
	// computed, and an expansion in progress shows the refresh animation until its broadcast
	// arrives.
	if (!Audio93813_PlaylistManager.isLoadingOrExpanding(this)) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio93813_track_types, R.array.Audio93813_track_files);
		if (playlistExpandable) {
			needRefreshAction = true;

			// No age limit while track info is being shown
			long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
			if (showingTrackInfo || restoredTrackInfo) maxAgeMillis = 0L;
			loadPlaylistWithMaxAge(maxAgeMillis);
		} else {
			Playlist.Builder builder = new Playlist.Builder(this);
			builder.name = "Audio93813/playlist_526645_550641_93813";
			Playlist.Builder playlistBuilder = builder.fromResources(this, R.array.Audio93813_track_files, R.array.Audio93813_track_titles, R.array.Audio93813_track_descriptions, R.array.Audio93813_track_types);
			playlistBuilder.type = Type.AUTOMATIC;
			playlistBuilder.playMode = getShuffleMode();
			playlistBuilder.repeatMode = getRepeatMode();
			playlistBuilder.className = getClass().getName();
			playlist = playlistBuilder.build();
			refreshList();
		}
	} else {
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93813_track_types, R.array.Audio93813_track_files);
			needRefreshAction = playlistExpandable;
	  }

		if (Audio93813_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		}
	}

	// Volume keys in this activity adjust the music stream.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();
	if (display != null) {
		lastRotation = display.getRotation();
	}

	// Set default parent color and use result to initialize text color
	applyThemeColor(-1);
}

@Override
protected Dialog onCreateDialog(int id) {
	Dialog dialog;

	if (id == DIALOG_GETTING_TRACK_INFO) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (trackInfoTask != null) {
					trackInfoTask.cancel(true);
					trackInfoTask = null;
					pendingTrackItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});
		dialog = progressDialog;
	} else if (id == DIALOG_TRACK_INFO) {
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
													int whichButton) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
	} else {
		dialog = super.onCreateDialog(id);
	}
	return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);

	if (shareActionEnabled) {
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
	} else {
		menu.removeItem(R.id.share);
	}

	if (needRefreshAction) {
		refreshMenuItem = menu.findItem(R.id.refresh);

		if (startProgressWhenReady) {
			startRefreshAnimation();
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

	if (this.trackInfoTask != null) {
		trackInfoTask.cancel(true);
		trackInfoTask = null;
	}
	pendingTrackItem = null;
	audioService = null;
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;

	switch (item.getItemId()) {
		case R.id.share:
			String nowPlaying = "";
			String title = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasLink()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				nowPlaying = buildNowPlayingText(audioItem);
			}
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, ColorUtils.getName(this, accentIndex));
			}

			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", nowPlaying);
			startActivity(intent);

			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayMode.SHUFFLE,null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayMode.SEQUENTIAL,null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF,null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK,null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS,null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
	}
	return result || super.onOptionsItemSelected(item);
}

@Override
protected void onPause()
{
	super.onPause();
	savePlaybackState();

	retainingInstance = false;
}

@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (id == DIALOG_TRACK_INFO) {
		if (showingTrackInfo && trackInfoView != null) {
			TextView titleText = trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
					titleText.setText(getString(R.string.track_has_no_title));
				} else {
					titleText.setText(trackInfoTitle);
				}
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistRule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistRule != null) artistRule.setVisibility(View.GONE);
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumRule = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumRule != null) albumRule.setVisibility(View.GONE);
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearRule = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() <= 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearRule != null) yearRule.setVisibility(View.GONE);
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionRule = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionRule != null) descriptionRule.setVisibility(View.GONE);
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			} else {
				if (descriptionHeading != null)
					descriptionHeading.setVisibility(View.VISIBLE);

				if (descriptionRule != null)
					descriptionRule.setVisibility(View.VISIBLE);

				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after the dialog has been laid out; an
					// immediate scrollTo on an unmeasured view would have nothing to scroll.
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
		}
	} else if (id == DIALOG_GETTING_TRACK_INFO) {
		// An item that is not a live stream is read from asset metadata or through AudioStreamLoaderTask. A
		// live stream is fetched over the network unless its URI equals lastBadHtml, in which case
		// the dialog opens at once with empty metadata.
		final AudioItem trackItem = this.pendingTrackItem;
		if (trackItem != null) {
			if (trackItem.source.isLiveStream()) {
				if (isDifferentFromLastHtml(trackItem.uri)) {
					this.pendingTrackItem = trackItem;
					HtmlFetchTask task = new HtmlFetchTask(new AudioActivityTrackListener(this, trackItem));
					trackInfoTask = task;
					task.execute(new String[]{trackItem.uri});
				} else {
					showTrackInfoFor(trackItem, TrackMetadata.empty());
				}
			} else {
				this.pendingTrackItem = trackItem;

				TrackInfoCallback loader = new AudioActivityTrackInfoLoader(this, trackItem);
				// Assets are opened by path inside the playlist's asset folder, e.g. folder
				// "audio" and URI "song.mp3" give "audio/song.mp3"; an empty or null folder uses
				// the URI alone.
				if (trackItem.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(loader);
					this.trackInfoTask = task;

					try {
						final String filename;
						String folder = playlist.assetFolder;
						if ((folder != null) && ("".equals(folder) == false)) {
							filename = folder + "/" + trackItem.uri;
						} else {
							filename = trackItem.uri;
						}

						AssetFileDescriptor fd = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[]{fd});
					} catch (IOException e) {
						// A missing asset clears the lookup and posts AudioActivityTrackApplier
						// for the item, so the flow still ends on the UI thread.
						e.printStackTrace();

						trackInfoTask = null;
						this.pendingTrackItem = null;
						if (uiHandler != null) uiHandler.post(new AudioActivityTrackApplier(this, trackItem));
					}
				} else {
					AudioStreamLoaderTask task = new AudioStreamLoaderTask(loader);
					this.trackInfoTask = task;
					task.execute(new String[]{trackItem.uri});
				}
			}
		} else {
			// No pending item, for example after the lookup was dropped, posts
			// AudioActivityTrackInfoError instead.
			if (uiHandler != null) uiHandler.post(new AudioActivityTrackInfoError(this));
		}
	}
}

/**
 * Checks the menu items that match the current shuffle and repeat modes.
 */
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	// Submenus are marked from the stored preferences each time the menu opens, so they follow
	// changes made through the indicator buttons.
	MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
	if (shuffleMenu != null) {
		SubMenu subShuffle = shuffleMenu.getSubMenu();
		if (subShuffle != null) {
			PlayMode shuffleMode = getShuffleMode();
			MenuItem item = subShuffle.findItem(shuffleMode == PlayMode.SEQUENTIAL
					   ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
	MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
	if (repeatMenu != null) {
		SubMenu subRepeat = repeatMenu.getSubMenu();
		if (subRepeat != null) {
			RepeatMode repeatMode = getRepeatMode();
			// Any repeat value outside the three known ones checks the off item.
			int checkedId = R.id.repeat_mode_off;
			switch (repeatMode) {
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
			}
			MenuItem item = subRepeat.findItem(checkedId);
			if (item != null) {
				item.setChecked(true);
			}
		}
	}
	return super.onPrepareOptionsMenu(menu);
}

@Override
public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	switch (requestCode) {
		case CONTEXT_MENU_RINGTONE:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case CONTEXT_MENU_NOTIFICATION_SOUND:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case CONTEXT_MENU_ALARM_SOUND:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	pendingRequestCode = -1;
	pendingRingtoneIndex = -1;
}

@Override
protected void onRestart()
{
	super.onRestart();

	if (playlistExpandable) {
		AdManager.resume();

		PlaylistStatus status = Audio93813_PlaylistManager.getStatus(this);

		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED)  {
			loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
		}
	}

}

@Override
protected void onResume() {
	super.onResume();
}

@Override
public Object onRetainCustomNonConfigurationInstance() {
	retainingInstance = true;
	return super.onRetainCustomNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	if (pendingTrackItem != null) {
		outState.putParcelable("GettingTrackInfo", pendingTrackItem);
	}
	outState.putString("LastBad7Html", lastBadHtml);

	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);

	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	outState.putString("StatusText", statusText);
}

@Override
protected void onStart() {
	super.onStart();

	this.playbackType = PodcastPreferences.getPlayerType(this);

	// start the audio service with a call to bindService
	if (!serviceBound && !bindRequested) {
		bindRequested = true;
		Intent bindIntent = new Intent("com.callevio.grpkhtinbf.audio.action.START", null, this, AudioService.class);
		bindIntent.putExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);
		bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	if (audioServiceReceiver == null) {
		IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED");
		filter.addAction("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED");
		filter.addAction("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED");
		filter.addAction("com.callevio.grpkhtinbf.broadcast.ERROR");
		filter.addCategory("android.intent.category.DEFAULT");

		audioServiceReceiver = new AudioServiceReceiver();
		if (audioServiceReceiver != null) {
			registerReceiver(audioServiceReceiver, filter);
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
		IntentFilter filter = new IntentFilter("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.ERROR");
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

	// Binding is asynchronous; if audioService is still null here the bar is disabled until
	// onServiceConnected calls updateSeekBar again.
	updateSeekBar();
}

@Override
protected void onStop()
{
	super.onStop();

	if (playlistExpandable && !Audio93813_PlaylistManager.isSavingOrExpanding(this)) {
		savePlaylist();
	}

	// Cancel cache sync
	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}

	if (serviceBound || bindRequested) {
		unbindService(playerConnection);
		serviceBound = false;
		bindRequested = false;
	}
	if (cacheBound) {
		unbindService(cacheConnection);
		cacheBound = false;
	}

	if (audioServiceReceiver != null) {
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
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

	titleView = null;
	seekBar = null;
	stopRefreshAnimation();
}

boolean retainingInstance = false;

@Override
protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
	if (toolbarColor != -1) {
		this.toolbarColor = toolbarColor;
		LinearLayout buttons = findViewById(R.id.music_controls);
		if (buttons != null) {
			buttons.setBackgroundColor(this.toolbarColor);
		}
	}
	applyThemeColor(contentColor);
}

@Override
protected void onUserLeaveHint() {
}

@Override
protected void setContentView() {
	setContentView(R.layout.audio_main);
}

public class AudioServiceReceiver extends BroadcastReceiver
{
	public AudioServiceReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (isPlayingThisPlaylist()) {
			if ("com.callevio.grpkhtinbf.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.callevio.grpkhtinbf.extra.STATE");
				intent.getIntExtra("com.callevio.grpkhtinbf.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException if the extra is missing or names no
				// PlaybackState.
				PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Preparing resets the bar and time to zero and shows the pause button before
					// playback has begun, so the controls already reflect the new track.
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) { seekBar = findViewById(R.id.seekbar); }
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && currentTimeView != null) {
							blinkTask.stop(); // make sure time is stopped and visible when total time is 0:00
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows so per-row play markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.callevio.grpkhtinbf.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.callevio.grpkhtinbf.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.callevio.grpkhtinbf.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.callevio.grpkhtinbf.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a real text arriving while the player is stopped
				// and the title is not no_track blanks the title instead, matching the Stopped
				// handling above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTitleText(nowPlayingText);
			} else if ("com.callevio.grpkhtinbf.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.callevio.grpkhtinbf.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.callevio.grpkhtinbf.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}
}

/** A download asked with autoplay (DOWNLOADED or ALREADY_IN_CACHE) plays its row of this playlist. */
public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (playlist != null && intent.getBooleanExtra("com.callevio.grpkhtinbf.extra.AUTOPLAY", false)) {
			// indexOfUri yields -1 for a URI outside this list, so downloads for other lists start
			// nothing here.
			int position = playlist.indexOfUri(intent.getStringExtra("com.callevio.grpkhtinbf.extra.FROM_URI"));
			if (position >= 0) playTrackAt(position);
		}
	}
}

/**
 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
  public SetRingtoneReceiver()
  {
    super();
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    final String action = intent.getAction();
    if (!"com.callevio.grpkhtinbf.SetRingtoneService.RINGTONE_SET".equals(action))
    {
      "com.callevio.grpkhtinbf.SetRingtoneService.ERROR".equals(action);
    }
  }
}

public class PlaylistManagerReceiver extends BroadcastReceiver
{
	public PlaylistManagerReceiver()
	{
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Evaluated before the playlist field is replaced, so it compares the service's list
			// with the previous list; a service with no list also counts as playing this one.
			boolean playingCurrentList = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist));

			final RepeatMode repeatMode = getRepeatMode();
			final PlayMode shuffleMode = getShuffleMode();
			Playlist restoredPlaylist = Audio93813_PlaylistManager.getCurrentPlaylist();

			if (restoredPlaylist != null) {
				// The manager's list replaces the activity's; the stored modes override whatever
				// the saved file held.
				playlist = restoredPlaylist;

				playlist.repeatMode = repeatMode;
				playlist.playMode = shuffleMode;

				// replace playlist in AudioService instance with this one
				applyPlaylistToService(playlist);

				refreshList();

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				// The freshly loaded list is written back at once; as in onStop, this is the
				// manager's SAVE request.
				savePlaylist();

				// A service that was on the previous list is switched to the new instance even if
				// applyPlaylistToService returned early because the lists did not match.
				if (playingCurrentList) {
					audioService.setPlaylist(playlist);
					audioService.playlistChange = 0;
				}

				updateSeekBar();
				if (audioService != null && isPlayingThisPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused)
					{
						if (blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}
		}
		else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No usable saved copy, so the list is rebuilt from resources; PLAYLIST_EXPANDED
			// follows.
			expandPlaylist();
		}
		else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean playingCurrentList = audioService != null && (audioService.getPlaylist()==null || audioService.getPlaylist().matches(playlist));

			RepeatMode repeatMode = getRepeatMode();
			PlayMode shuffleMode = getShuffleMode();
			Playlist restoredPlaylist = Audio93813_PlaylistManager.getCurrentPlaylist();

			if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playMode = shuffleMode;

					// replace playlist in AudioService instance with this one
					applyPlaylistToService(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playingCurrentList) {
						audioService.setPlaylist(playlist);
						audioService.playlistChange = 0;
					}
			}

			stopRefreshAnimation();
		}
		else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist has been saved
		}
		else if ("com.callevio.grpkhtinbf.Audio93813.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.callevio.grpkhtinbf.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a status name outside
				// PlaylistStatus; only ERROR_EXPANDING changes anything.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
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
}
