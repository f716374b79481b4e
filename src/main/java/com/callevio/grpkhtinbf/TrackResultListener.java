package com.callevio.grpkhtinbf;

/**
 * Passes the fetch result for the item this listener was created with to Audio93816.
 */
final class TrackResultListener implements HtmlFetchTask.LoadCallback {
    final Audio93816 activity;
    final AudioItem item;

    TrackResultListener(Audio93816 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfoLater(this.item, metadata);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only an HTTP error or an answer that is no status page keeps uri in lastBadHtml. A
        // connection failure is ignored.
        switch (code) {
            case HtmlFetchTask.ERROR_HTTP_STATUS:
            case HtmlFetchTask.ERROR_NO_STATUS_PAGE:
                this.activity.lastBadHtml = uri;
                break;
        }
    }
}
