/*
 * Removes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio46135 owner;

	TrackInfoErrorRunnable(Audio46135 audio46135) {
		this.owner = audio46135;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
