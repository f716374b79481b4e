package com.callevio.grpkhtinbf;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and reports, with a Toast, that the
 * track information could not be retrieved.
 */
final class AudioActivityTrackInfoError implements Runnable {

    final Audio93813 audioActivity;

	AudioActivityTrackInfoError(Audio93813 audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public final void run() {
        // removeDialog drops the progress dialog entirely rather than hiding it, so it is created
        // afresh the next time it is shown.
        audioActivity.removeDialog(Audio93813.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
