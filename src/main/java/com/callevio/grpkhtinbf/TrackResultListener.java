package com.callevio.grpkhtinbf;

/**
 * Passes the fetch result for the item this listener was created with to Audio93816.
 */
final class TrackResultListener implements HtmlFetchTask.LoadCallback {
    final Audio93816 outer;
    final AudioItem item;

    TrackResultListener(Audio93816 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        this.outer.showTrackInfoLater(this.item, metadata);
    }

    @Override
    public final void onError(String err, int status) {
        // Only statuses -3 and -1 keep err in lastBadHtml. Other statuses are ignored.
        switch (status) {
            case -3:
            case -1:
                this.outer.lastBadHtml = err;
                break;
        }
    }
}
