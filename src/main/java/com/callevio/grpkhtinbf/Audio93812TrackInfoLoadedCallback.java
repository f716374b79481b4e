package com.callevio.grpkhtinbf;

/**
 * Fills the info fields and shows dialog 2. A null trackInfo blanks artist, album and year instead
 * of failing. The stream section is always cleared.
 */
final class Audio93812TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio93812 outer;
    final AudioItem item;

    Audio93812TrackInfoLoadedCallback(Audio93812 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is dismissed on every outcome, here and in Audio93812NoTrackInfoRunnable and
        // Audio93812TrackInfoFailedRunnable.
        this.outer.removeDialog(3);
        this.outer.stopRetrievingTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.updateSeekBar();
        this.outer.showDialog(2);
    }
}
