package com.callevio.grpkhtinbf;

/**
 * A loaded track is handed to Audio93812. On error, only codes -1 and -3 store the message in
 * lastBad7Html. Any other code is dropped silently.
 */
final class Audio93812HtmlLoadCallback implements HtmlFetchTask.LoadCallback {
    final Audio93812 outer;
    final AudioItem item;

    Audio93812HtmlLoadCallback(Audio93812 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void onLoaded(TrackMetadata trackInfo) {
        this.outer.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.outer.lastBad7Html = message;
                return;
            default:
                return;
        }
    }
}
