/*
 * Dismisses the find-track-info progress dialog on the given Audio93812 screen and shows a long
 * toast that track info could not be read, leaving every info field unchanged.
 */
package com.callevio.grpkhtinbf;

import android.widget.Toast;

final class Audio93812TrackInfoFailedRunnable implements Runnable {
    final Audio93812 activity;

    Audio93812TrackInfoFailedRunnable(Audio93812 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio93812.FINDTRACKINFO_DIALOG_ID);
        // The progress dialog is dismissed before the message appears.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
