/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46134$19 implements Runnable
{
    final Audio46134 activity;

    Audio46134$19(final Audio46134 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
