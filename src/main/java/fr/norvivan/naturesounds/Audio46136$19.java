/*
 * Removes dialog 3 of Audio46136 and shows the unable_to_get_track_info string as a long toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46136$19 implements Runnable {

	final Audio46136 owner;

	Audio46136$19(Audio46136 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
