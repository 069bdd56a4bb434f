/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46137$19
		implements Runnable
{

	Audio46137$19(Audio46137 activity)
	{
		super();
		owner = activity;
	}

	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio46137 owner;
}
