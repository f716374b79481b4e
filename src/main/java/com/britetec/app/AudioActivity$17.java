package com.britetec.app;

final class AudioActivity$17 implements TrackInfoCallback {

    final AudioActivity outer;
    final AudioItem item;

    AudioActivity$17(AudioActivity this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        AudioActivity.access$5100(outer);
        outer.trackInfoTitle = item.title;
        // A null result shows blanks instead of leaving the previous track's values.
        if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the result.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        AudioActivity.access$4900(outer);
        outer.showingTrackInfo = true;
        AudioActivity.access$5300(outer);
        outer.showDialog(2);
    }
}
