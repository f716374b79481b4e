package com.britetec.app;

final class AudioActivity$16 implements TrackLoader.LoadCallback {

    final AudioActivity outer;
    final AudioItem item;

    AudioActivity$16(AudioActivity this$0, AudioItem audioitem) {
        outer = this$0;
        item = audioitem;
    }


    @Override
    public final void onError(String data, int error) {
        // Only error codes -3 and -1 keep the returned data in lastHtml. Any other code is
        // ignored.
        switch (error) {
            case -3:
            case -1:
                outer.lastHtml = data;
                break;
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo) {
        AudioActivity.access$3100(outer, item, trackinfo);
    }

}
