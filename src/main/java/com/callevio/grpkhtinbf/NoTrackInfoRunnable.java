package com.callevio.grpkhtinbf;

/**
 * Runnable for when no track info was found. The <code>run</code> method dismisses
 * the progress dialog, fills in the item's own details, and shows the track info dialog.
 */
final class NoTrackInfoRunnable implements Runnable {
	
	final Audio93815 owner;
	final AudioItem item;
	
	NoTrackInfoRunnable(final Audio93815 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3 is the progress dialog.
		owner.removeDialog(3);
		owner.removeRefreshingTrackInfoCallback();
		// Unlike TrackInfoLoadedCallback, the title bar is refreshed here before showingTrackInfo
		// is set.
		owner.updateActionBarTitleAndTime();
		// Only the item's own title and description are shown, and every looked-up field is blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateTrackInfoValues();
		owner.showingTrackInfo = true;
		// 2 is the track info dialog.
		owner.showDialog(2);
	}
}
