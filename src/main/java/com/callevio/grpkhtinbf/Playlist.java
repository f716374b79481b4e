package com.callevio.grpkhtinbf;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An ordered list of tracks with a current index, play and repeat modes, a shuffle order and the
 * state of the player that plays it. Playlist.Builder makes one from a screen's string arrays;
 * Playlist.PlaylistLoader keeps one in a file.
 */
public class Playlist {

	public enum PlayMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the current track changes: MANUAL is the user's skip, END_OF_TRACK the player's. */
	public enum AdvanceReason { MANUAL, END_OF_TRACK }

	/** How a playlist came about: AUTOMATIC, made by the app from its resources. */
	public enum Type { AUTOMATIC }

	/**
	 * The track type of a playlist file (M3U) that expands into the tracks it lists. The other
	 * track types are the names of AudioItem.Source in lower case: asset, file, stream.
	 */
	static final String PLAYLIST_FILE = "playlist";

	private static final Random random = new Random();

	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public Type type = Type.AUTOMATIC;
	public String id;
	public String name;
	public String description;
	public String info;
	public String creator;
	public String date;
	public String className;
	/** The assets folder that asset tracks' uris are relative to; null or empty for the root. */
	public String assetFolder;

	private final List<AudioItem> items;
	/** The play order in SHUFFLE mode: indexes of items. */
	private final int[] order;
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Whether the screen's track types name a playlist file (with its file) to expand. */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesId);
		String[] files = res.getStringArray(filesId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PLAYLIST_FILE.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called where a playlist changes hands. Playlists share nothing but the random source of
	 * shuffle(), which needs no care, so there is nothing to check.
	 */
	public static void validate() {
	}

	/** The same playlist source (same id), though perhaps another instance; false for null. */
	public boolean matches(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** The very same instance. */
	public boolean sameAs(Object other) {
		return this == other;
	}

	/** The same shuffle order. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The current index, or -1 for none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no current track (-1). */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The first index of the same track (AudioItem.isSameItem), or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameItem(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The first index of a track with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	public void previous() {
		step(-1);
	}

	/** A manual advance moves on also when one track repeats; the end of a track does not. */
	public void next(AdvanceReason reason) {
		if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
			step(1);
		}
	}

	/**
	 * Moves the current index delta places in play order (the shuffle order in SHUFFLE mode).
	 * Past either end only ALL_TRACKS goes round; otherwise the index stays.
	 */
	private void step(int delta) {
		int n = order.length;
		int pos = delta > 0 ? -1 : n;
		for (int i = 0; i < n && currentIndex != -1; i++) {
			if ((playMode == PlayMode.SHUFFLE ? order[i] : i) == currentIndex) {
				pos = i;
			}
		}
		pos += delta;
		if (pos < 0 || pos >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS || n == 0) {
				return;
			}
			pos = (pos + n) % n;
		}
		currentIndex = playMode == PlayMode.SHUFFLE ? order[pos] : pos;
	}

	/** A new random play order that starts with the current track, so playback carries on. */
	public void shuffle() {
		for (int i = order.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		for (int i = 0; i < order.length; i++) {
			if (order[i] == currentIndex) {
				order[i] = order[0];
				order[0] = currentIndex;
			}
		}
	}

	/**
	 * Builds a playlist from four parallel arrays of track files, titles, descriptions and types.
	 * Its state (Playlist.PlaylistLoader.LoaderState) may be read and cancelled from another
	 * thread while addTracks runs.
	 */
	public static class Builder {

		public String name;
		public String description;
		public String info;
		public String creator;
		public String date;
		public String className;
		public Type type = Type.AUTOMATIC;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private final AtomicReference<PlaylistLoader.LoaderState> state
				= new AtomicReference<PlaylistLoader.LoaderState>(PlaylistLoader.LoaderState.PENDING);

		/** A screen's own playlist, whose id is its name. */
		public Builder(Context context) {
			this(null, null);
		}

		public Builder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public Builder fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(files), res.getStringArray(titles),
					res.getStringArray(descriptions), res.getStringArray(types));
		}

		/**
		 * Adds a track per entry. An entry of type "playlist" is a playlist file, fetched over
		 * HTTP, that adds the tracks it lists instead; if that fails, build() gives null. Stops
		 * early when cancelled.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING);
			for (int i = 0; i < files.length && isRunning(); i++) {
				if (PLAYLIST_FILE.equals(types[i])) {
					try {
						addPlaylistFile(files[i], descriptions[i]);
					} catch (IOException e) {
						e.printStackTrace();
						state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.FAILED);
					}
				} else {
					items.add(new AudioItem(files[i], titles[i], descriptions[i],
							AudioItem.Source.valueOf(types[i].toUpperCase(Locale.ROOT))));
				}
			}
			return this;
		}

		/**
		 * Adds the tracks of an M3U file: a uri a line, relative ones taken from the file's own
		 * address, each titled by the "#EXTINF:seconds,title" line before it; -1 seconds marks a
		 * live stream, any other length a file.
		 */
		private void addPlaylistFile(String address, String description) throws IOException {
			URL base = new URL(address);
			HttpURLConnection connection = (HttpURLConnection) base.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				AudioItem.Source source = AudioItem.Source.FILE;
				for (String line; (line = reader.readLine()) != null && isRunning(); ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						source = line.startsWith("#EXTINF:-") ? AudioItem.Source.STREAM : AudioItem.Source.FILE;
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(new URL(base, line).toString(), title, description, source));
						title = null;
						source = AudioItem.Source.FILE;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when the build was cancelled or a playlist file failed. */
		public Playlist build() {
			PlaylistLoader.LoaderState now = state.get();
			if (now == PlaylistLoader.LoaderState.CANCELLED || now == PlaylistLoader.LoaderState.FAILED) {
				return null;
			}
			state.compareAndSet(now, PlaylistLoader.LoaderState.DONE);
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id != null ? id : name;
			playlist.name = name;
			playlist.description = description;
			playlist.info = info;
			playlist.creator = creator;
			playlist.date = date;
			playlist.className = className;
			playlist.type = type;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public boolean isPending() {
			return state.get() == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state.get() == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state.get() == PlaylistLoader.LoaderState.CANCELLED;
		}

		public void cancel() {
			state.set(PlaylistLoader.LoaderState.CANCELLED);
		}
	}

	/**
	 * Saves a playlist, with its save time, to a file in the app's private files, and loads it
	 * back. Another thread may set state to CANCELLED while it loads.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/** Throws FileNotFoundException for a missing file, IOException for an unreadable one. */
		public void load(Context context, String fileName) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			LoaderState end = LoaderState.FAILED;
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
				StringBuilder text = new StringBuilder();
				try {
					for (String line; (line = reader.readLine()) != null && state == LoaderState.RUNNING; ) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				if (state != LoaderState.RUNNING) {
					return;
				}
				JSONObject json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				end = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("unreadable playlist file " + fileName, e);
			} finally {
				if (state == LoaderState.RUNNING) {
					state = end;
				}
			}
		}

		/** The loaded playlist. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			LoaderState end = LoaderState.FAILED;
			try {
				byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				end = LoaderState.DONE;
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				if (state == LoaderState.RUNNING) {
					state = end;
				}
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("album", item.album)
						.put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
			}
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			return new JSONObject().put("timestamp", timestamp).put("tracks", tracks).put("order", order)
					.put("currentIndex", playlist.currentIndex).put("id", playlist.id).put("name", playlist.name)
					.put("description", playlist.description).put("info", playlist.info)
					.put("creator", playlist.creator).put("date", playlist.date)
					.put("className", playlist.className).put("assetFolder", playlist.assetFolder)
					.put("type", playlist.type.name()).put("playMode", playlist.playMode.name())
					.put("repeatMode", playlist.repeatMode.name());
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(text(track, "uri"), text(track, "title"),
						text(track, "description"), AudioItem.Source.valueOf(track.getString("source")));
				item.album = text(track, "album");
				item.artist = text(track, "artist");
				item.year = text(track, "year");
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			JSONArray order = json.getJSONArray("order");
			if (order.length() != items.size()) {
				throw new JSONException("play order of another length than the tracks");
			}
			for (int i = 0; i < order.length(); i++) {
				playlist.order[i] = order.getInt(i);
			}
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			playlist.id = text(json, "id");
			playlist.name = text(json, "name");
			playlist.description = text(json, "description");
			playlist.info = text(json, "info");
			playlist.creator = text(json, "creator");
			playlist.date = text(json, "date");
			playlist.className = text(json, "className");
			playlist.assetFolder = text(json, "assetFolder");
			playlist.type = Type.valueOf(json.getString("type"));
			playlist.playMode = PlayMode.valueOf(json.getString("playMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			return playlist;
		}

		/** A text value; null where none was saved. */
		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}
	}
}
