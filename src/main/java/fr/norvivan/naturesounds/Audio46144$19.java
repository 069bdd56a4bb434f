/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast; duration 1 equals
 * Toast.LENGTH_LONG.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46144$19 implements Runnable
{
	Audio46144$19(Audio46144 audio46144)
	{
		activity = audio46144;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio46144 activity;
}
