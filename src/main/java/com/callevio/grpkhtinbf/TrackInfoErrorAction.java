/*
 * Handles a failed track-info lookup on Audio93816. It removes the wait dialog and shows a long
 * toast saying the track info could not be read.
 */
package com.callevio.grpkhtinbf;

import android.widget.Toast;

final class TrackInfoErrorAction implements Runnable {
    final Audio93816 activity;

    TrackInfoErrorAction(Audio93816 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio93816.DIALOG_WAIT);
        // The wait dialog is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
