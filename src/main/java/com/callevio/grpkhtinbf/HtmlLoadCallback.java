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
	public final void onError(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML on the owner; all other codes are
		// ignored.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
