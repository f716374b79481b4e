package com.callevio.grpkhtinbf;

/**
 * Callback for a track info request. The <code>onTrackInfoLoaded</code> method dismisses
 * the progress dialog, stores the information retrieved, and shows the track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio93815 owner;
	final AudioItem item;
	TrackInfoLoadedCallback(final Audio93815 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		// 3 is the progress dialog.
		owner.removeDialog(3);
		owner.removeRefreshingTrackInfoCallback();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank. Title and
		// description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Values are filled in before showingTrackInfo is set and the title bar refreshed, and the
		// dialog is shown last.
		owner.populateTrackInfoValues();
		owner.showingTrackInfo = true;
		owner.updateActionBarTitleAndTime();
		// 2 is the track info dialog.
		owner.showDialog(2);
	}
}
