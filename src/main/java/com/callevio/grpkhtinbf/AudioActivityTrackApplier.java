package com.callevio.grpkhtinbf;

/**
 * Shows the track information dialog with only the item's own title
 * and description.
 */
final class AudioActivityTrackApplier implements Runnable {

    final Audio93813 audioActivity;
    final AudioItem item;

	AudioActivityTrackApplier(Audio93813 audioActivity, final AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and retrieval stopped before the track fields are replaced.
        audioActivity.removeDialog(Audio93813.DIALOG_GETTING_TRACK_INFO);
        audioActivity.stopRetrievingTrackInfo();

        audioActivity.pausePlayer();

        audioActivity.trackInfoTitle = item.title;
        // No lookup is made here, so artist, album and year are always blank.
        audioActivity.trackInfoArtist = "";
        audioActivity.trackInfoAlbum = "";
        audioActivity.trackInfoYear = "";

        audioActivity.trackInfoShoutcast = "";
        audioActivity.trackInfoDescription = item.description;

        audioActivity.displayTrackInfo();

	audioActivity.showingTrackInfo = true;
        audioActivity.showDialog(Audio93813.DIALOG_TRACK_INFO);
    }
}
