/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio46150 activity;

	TrackInfoErrorRunnable(Audio46150 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

}
