package com.callevio.grpkhtinbf;

/**
 * Fills the info fields and shows dialog 2. A null trackInfo blanks artist, album and year instead
 * of failing. infoExtra is always cleared.
 */
final class Audio93812$17 implements TrackInfoCallback {
    final Audio93812 outer;
    final AudioItem item;

    Audio93812$17(Audio93812 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is dismissed on every outcome, here and in Audio93812$18 and $19.
        this.outer.removeDialog(3);
        Audio93812.access$5100(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoExtra = "";
        this.outer.infoDetails = this.item.details;
        Audio93812.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        Audio93812.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
