/*
 * Removes the activity's loading dialog, then reports the failure to get track info with a long
 * toast rather than a dialog.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio46139 activity;
    
    TrackInfoErrorRunnable(Audio46139 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Dialog 3 is the loading dialog
        activity.removeDialog(3);
        
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
