package com.callevio.grpkhtinbf;

/**
 * Shows dialog 2 with only the item's title and description, leaving the track fields blank. Unlike
 * Audio93812TrackInfoLoadedCallback, the seek bar is refreshed before showingTrackInfo is set.
 */
final class Audio93812NoTrackInfoRunnable implements Runnable {
    final Audio93812 outer;
    final AudioItem item;

    Audio93812NoTrackInfoRunnable(Audio93812 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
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
