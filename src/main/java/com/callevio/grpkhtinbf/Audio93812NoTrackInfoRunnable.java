package com.callevio.grpkhtinbf;

/**
 * Shows the track info dialog with only the item's title and description, leaving the track fields
 * blank. Unlike Audio93812TrackInfoLoadedCallback, the seek bar is refreshed before
 * showingTrackInfo is set.
 */
final class Audio93812NoTrackInfoRunnable implements Runnable {
    final Audio93812 activity;
    final AudioItem item;

    Audio93812NoTrackInfoRunnable(Audio93812 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio93812.FINDTRACKINFO_DIALOG_ID);
        this.activity.stopRetrievingTrackInfo();
        this.activity.updateSeekBar();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio93812.TRACKINFO_DIALOG_ID);
    }
}
