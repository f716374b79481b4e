package com.callevio.grpkhtinbf;

import android.widget.Toast;

final class Audio93812TrackInfoFailedRunnable implements Runnable {
    final Audio93812 outer;

    Audio93812TrackInfoFailedRunnable(Audio93812 this$0) {
        this.outer = this$0;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the message appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
