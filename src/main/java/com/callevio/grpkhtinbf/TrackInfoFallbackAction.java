/*
 * Opens the track info dialog without tags. It first removes the wait dialog, stops the lookup and
 * updates the seek bar. The title and description come from the item; artist, album, year and the
 * shoutcast field are blanked and the scroll resets to the top.
 */
package com.callevio.grpkhtinbf;

final class TrackInfoFallbackAction implements Runnable {
    final Audio93816 activity;
    final AudioItem item;

    TrackInfoFallbackAction(Audio93816 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio93816.DIALOG_WAIT);
        this.activity.stopRetrievingTrackInfo();
        this.activity.updateSeekBar();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio93816.DIALOG_TRACK_INFO);
    }
}
