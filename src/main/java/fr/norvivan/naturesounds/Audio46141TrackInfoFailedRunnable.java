/*
 * Run when a track-info lookup fails: removes dialog 3 on the owner and shows a long toast with
 * the unable-to-get-track-info string.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46141TrackInfoFailedRunnable implements Runnable
{
	final Audio46141 owner;
	
	Audio46141TrackInfoFailedRunnable(Audio46141 anOwner)
	{
		owner = anOwner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
	}
}
