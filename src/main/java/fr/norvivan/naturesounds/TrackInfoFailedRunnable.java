/*
 * Ends a failed track-info request by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio46109 activity;

	/** Constructor */
	TrackInfoFailedRunnable(final Audio46109 activity) {
		this.activity = activity;
	}

	/** @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
