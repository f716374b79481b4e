package com.callevio.grpkhtinbf;

/**
 * Fills the info fields and shows the track info dialog. A null trackInfo blanks artist, album and
 * year instead of failing. The stream section is always cleared.
 */
final class Audio93812TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio93812 activity;
    final AudioItem item;

    Audio93812TrackInfoLoadedCallback(Audio93812 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // The progress dialog is dismissed on every outcome, here and in
        // Audio93812NoTrackInfoRunnable and Audio93812TrackInfoFailedRunnable.
        this.activity.removeDialog(Audio93812.FINDTRACKINFO_DIALOG_ID);
        this.activity.stopRetrievingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.updateSeekBar();
        this.activity.showDialog(Audio93812.TRACKINFO_DIALOG_ID);
    }
}
