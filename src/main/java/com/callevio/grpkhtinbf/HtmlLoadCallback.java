package com.callevio.grpkhtinbf;

/**
 * Callback for loading the metadata of an {@link AudioItem}; the result is handed
 * to the owning activity.
 */
final class HtmlLoadCallback implements HtmlFetchTask.LoadCallback {
	
	final Audio93815 owner;
	final AudioItem item;
	
	HtmlLoadCallback(final Audio93815 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/** Called upon success. */
	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}
	
	/** Called upon failure. */
	@Override
	public final void onError(final String uri, final int errorCode) {
		// Only an HTTP error status or an answer that is no status page keeps the stream's uri on
		// the owner; other codes are ignored.
		switch (errorCode) {
		case HtmlFetchTask.ERROR_HTTP_STATUS:
		case HtmlFetchTask.ERROR_NO_STATUS_PAGE:
			owner.lastBadHtml = uri;
			break;
		default:
			break;
		}
	}
}
