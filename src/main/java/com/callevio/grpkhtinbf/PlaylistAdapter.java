/*
 * Binds each playlist position to a row view and routes row taps and long presses back to the
 * screen by position. The adapter's only changeable state is the playlist reference, which
 * setPlaylist swaps. A row shows a play state only when it is the playlist's current position.
 * Each context menu entry uses one of the constants below as its group id and the row index as its
 * item id. Together these tell the screen's handler both the action and the row.
 */
package com.callevio.grpkhtinbf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks in the row layout given, each row with its title and play state. A tap
 * plays the row; a long press builds its context menu through the screen, then adds the play and
 * cache entries that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface TrackClickListener {
		void onTrackClick(int index);
	}

	public interface OnContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	// Context menu groups the screens handle in onContextItemSelected
	static final int CACHE_ITEM = 11;
	/**
	 * The handler tells actions apart by group id alone, so these values must stay distinct.
	 */
	static final int ADD_ITEM_TO_CACHE = 12;
	static final int EVICT_ITEM_FROM_CACHE = 13;
	static final int PLAY_TRACK = 14;
	static final int RESUME_TRACK = 15;
	static final int PAUSE_TRACK = 16;
	static final int STOP_TRACK = 17;
	static final int RESTART_TRACK = 18;
	static final int DELETE_FILE_FROM_CACHE = 19;

	private final Context context;
	private final TrackClickListener clickListener;
	private final OnContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null. getItem and getItemCount then act as if the list were empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Passing null empties the list. No finer change is known, so every row is rebound.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist gives zero rows, so onBindViewHolder and the row callbacks never run
		// without a playlist.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflating with the parent but without attaching gives the row the parent's layout
		// params. RecyclerView adds the view itself.
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : "");
		// Non-current rows get no state.
		AudioService.PlaybackState state = playlist.isCurrent(position) ? playlist.playerState : null;
		// A current row that is Paused shows "Paused". Stopped and non-current rows show empty
		// text.
		holder.state.setText(state == null || state == AudioService.PlaybackState.Stopped ? "" : state.name());
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView state;

		RowHolder(View view) {
			super(view);
			title = view.findViewById(R.id.row_title);
			state = view.findViewById(R.id.row_state);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position can be RecyclerView.NO_POSITION (-1) while the row is being removed; it
			// is passed on unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int index = getAdapterPosition();
			// The screen adds its entries first, so they come before the adapter's. The screen's
			// entries are added even when the item is null.
			menuListener.onCreateTrackContextMenu(menu, index);
			AudioItem item = getItem(index);
			if (item == null) {
				return;
			}
			// Non-current rows count as Stopped, so they get only Play besides any cache entries.
			AudioService.PlaybackState state = playlist.isCurrent(index) ? playlist.playerState : AudioService.PlaybackState.Stopped;
			// For example, a Preparing current row gets Pause here and then Stop below.
			if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
				menu.add(PAUSE_TRACK, index, 0, R.string.audio_context_menu_pause);
			}
			else if (state == AudioService.PlaybackState.Paused) {
				menu.add(RESUME_TRACK, index, 0, R.string.audio_context_menu_resume);
			}
			else {
				menu.add(PLAY_TRACK, index, 0, R.string.audio_context_menu_play);
			}
			if (state != AudioService.PlaybackState.Stopped) {
				menu.add(STOP_TRACK, index, 0, R.string.audio_context_menu_stop);
			}
			// A cacheable live stream gets no restart or cache entries, because those apply to
			// fixed files only.
			if (item.isCacheable() && !item.source.isLiveStream()) {
				menu.add(RESTART_TRACK, index, 0, R.string.audio_context_menu_restart);
				menu.add(CACHE_ITEM, index, 0, R.string.audio_context_menu_cache_and_play);
				menu.add(ADD_ITEM_TO_CACHE, index, 0, R.string.audio_context_menu_add_to_cache);
				menu.add(EVICT_ITEM_FROM_CACHE, index, 0, R.string.audio_context_menu_evict);
				menu.add(DELETE_FILE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete_cached_file);
			}
		}
	}
}
