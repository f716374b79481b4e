/*
 * Fills the activity's shared track-info fields from the item and the retrieved info, then pauses
 * playback and opens the track dialog after dropping the progress dialog.
 */
package com.callevio.grpkhtinbf;

/**
 * Shows the track information dialog once the track information
 * (artist, album, year) has been retrieved.
 */
final class AudioActivityTrackInfoLoader implements TrackInfoCallback {
    final Audio93813 audioActivity;
    final AudioItem item;

    AudioActivityTrackInfoLoader(Audio93813 audioActivity, AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {

        audioActivity.removeDialog(Audio93813.DIALOG_GETTING_TRACK_INFO);
        audioActivity.stopRetrievingTrackInfo();

        // Title and description always come from the item, never from info, and the shoutcast
        // field is always blanked.
        audioActivity.trackInfoTitle = item.title;

        if (info != null) {
            audioActivity.trackInfoArtist = info.artist;
            audioActivity.trackInfoAlbum = info.album;
            audioActivity.trackInfoYear = info.year;
        } else {
            audioActivity.trackInfoArtist = "";
            audioActivity.trackInfoAlbum = "";
            audioActivity.trackInfoYear = "";
        }

        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;

	audioActivity.displayTrackInfo();
	audioActivity.showingTrackInfo = true;
	audioActivity.pausePlayer();
        audioActivity.showDialog(Audio93813.DIALOG_TRACK_INFO);
    }
}
