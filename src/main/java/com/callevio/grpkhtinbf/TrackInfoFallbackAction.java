package com.callevio.grpkhtinbf;

final class TrackInfoFallbackAction implements Runnable {
    final Audio93816 outer;
    final AudioItem item;

    TrackInfoFallbackAction(Audio93816 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopRetrievingTrackInfo();
        this.outer.updateSeekBar();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
