package com.britetec.app;

import android.widget.Toast;

final class AudioActivity$19 implements Runnable {

    final AudioActivity outer;

    AudioActivity$19(AudioActivity this$0) {
        outer = this$0;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is dismissed, and the message is shown with duration 1, which is
        // Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
