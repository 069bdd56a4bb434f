/*
 * Dismisses dialog 3 and shows a toast saying the track info could not be obtained.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46149$19 implements Runnable
{
    final Audio46149 activity;
    
    Audio46149$19(final Audio46149 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
