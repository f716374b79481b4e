package com.callevio.grpkhtinbf;

/**
 * Receives the result of loading a track's metadata and passes it
 * on to the activity.
 */
final class AudioActivityTrackListener implements HtmlFetchTask.LoadCallback {

    final Audio93813 audioActivity;
    final AudioItem item;

	AudioActivityTrackListener(Audio93813 audioActivity, AudioItem item) {
        this.audioActivity = audioActivity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audioActivity.showTrackInfoFor(item, metadata);
    }

    @Override
    public final void onError(String url, int errorNumber) {

		// Only an HTTP error status or a missing status page records the URL. Other errors are ignored.
		switch (errorNumber) {
			case HtmlFetchTask.ERROR_HTTP_STATUS:
			case HtmlFetchTask.ERROR_NO_STATUS_PAGE:

				// Remember the URL that failed.
				audioActivity.lastBadHtml = url;
				break;
		}
	}
}
