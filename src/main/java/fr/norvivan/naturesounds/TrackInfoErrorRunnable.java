/*
 * A Runnable for a failed track info lookup: it removes dialog 3 on the owning Audio46120 and
 * shows a long toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

/**
 * Handle Track Info failure
 */
final class TrackInfoErrorRunnable implements Runnable 
{
	TrackInfoErrorRunnable(Audio46120 act)
	{
		this.outer = act;
	}

	@Override
	public final void run() 
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio46120 outer;
}
