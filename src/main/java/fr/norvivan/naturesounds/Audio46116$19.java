/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46116$19 implements Runnable {

    @Override
    public void
    run () {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
             .show();
    }


    Audio46116$19 (Audio46116 activity) {
        super();

        this.activity = activity;
    }

    final Audio46116 activity;
}
