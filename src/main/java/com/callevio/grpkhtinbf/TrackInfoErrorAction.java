package com.callevio.grpkhtinbf;

import android.widget.Toast;

final class TrackInfoErrorAction implements Runnable {
    final Audio93816 outer;

    TrackInfoErrorAction(Audio93816 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
