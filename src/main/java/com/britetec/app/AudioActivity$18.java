package com.britetec.app;

final class AudioActivity$18 implements Runnable {

    final AudioActivity outer;
    final AudioItem item;

    AudioActivity$18(AudioActivity this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This is the no-info path: every info field is blanked, and only title and description
        // come from the item before dialog 2 is shown.
        outer.removeDialog(3);
        AudioActivity.access$5100(outer);
        AudioActivity.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        AudioActivity.access$4900(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
