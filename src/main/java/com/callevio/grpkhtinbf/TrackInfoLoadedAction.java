package com.callevio.grpkhtinbf;

final class TrackInfoLoadedAction implements TrackInfoCallback {
    final Audio93816 outer;
    final AudioItem item;

    TrackInfoLoadedAction(Audio93816 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.stopRetrievingTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // A null info still opens dialog 2, with artist, album and year empty and the title and
        // description taken from the item.
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // All trackInfo fields are set before showDialog(2), which comes last.
        this.outer.showingTrackInfo = true;
        this.outer.updateSeekBar();
        this.outer.showDialog(2);
    }
}
