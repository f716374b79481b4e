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
        Audio93816.access$5100(this.outer);
        Audio93816.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio93816.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
