package com.callevio.grpkhtinbf;

import android.widget.Toast;

/**
 * Runnable for when a track info request fails. The <code>run</code> method dismisses
 * the progress dialog and displays an error message.
 */
final class TrackInfoFailedRunnable implements Runnable {
	
	final Audio93815 owner;
	
	TrackInfoFailedRunnable(final Audio93815 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// 3 is the progress dialog.
		owner.removeDialog(3);
		// Only the progress dialog is removed; the refreshing callback and the track info dialog
		// are left as they are.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
