package com.callevio.grpkhtinbf;

final class TrackInfoLoadedAction implements TrackInfoCallback {
    final Audio93816 activity;
    final AudioItem item;

    TrackInfoLoadedAction(Audio93816 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.activity.removeDialog(Audio93816.DIALOG_WAIT);
        this.activity.stopRetrievingTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null info still opens the track info dialog, with artist, album and year empty and
        // the title and description taken from the item.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // All trackInfo fields are set before showDialog, which comes last.
        this.activity.showingTrackInfo = true;
        this.activity.updateSeekBar();
        this.activity.showDialog(Audio93816.DIALOG_TRACK_INFO);
    }
}
