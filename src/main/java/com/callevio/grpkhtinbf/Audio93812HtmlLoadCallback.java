package com.callevio.grpkhtinbf;

/**
 * A loaded track is handed to Audio93812. On error, only ERROR_NO_STATUS_PAGE and ERROR_HTTP_STATUS
 * store the stream's uri in lastBad7Html. Any other code is dropped silently.
 */
final class Audio93812HtmlLoadCallback implements HtmlFetchTask.LoadCallback {
    final Audio93812 activity;
    final AudioItem item;

    Audio93812HtmlLoadCallback(Audio93812 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        switch (errorCode) {
            case HtmlFetchTask.ERROR_HTTP_STATUS:
            case HtmlFetchTask.ERROR_NO_STATUS_PAGE:
                this.activity.lastBad7Html = uri;
                return;
            default:
                return;
        }
    }
}
