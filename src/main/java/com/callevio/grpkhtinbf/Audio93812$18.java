package com.callevio.grpkhtinbf;

/**
 * Shows dialog 2 with only the item's title and details, leaving the track fields blank. Unlike
 * Audio93812$17, access$5300 runs before showingTrackInfo is set.
 */
final class Audio93812$18 implements Runnable {
    final Audio93812 outer;
    final AudioItem item;

    Audio93812$18(Audio93812 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio93812.access$5100(this.outer);
        Audio93812.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoExtra = "";
        this.outer.infoDetails = this.item.details;
        Audio93812.access$4900(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
