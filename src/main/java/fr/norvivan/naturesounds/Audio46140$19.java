/*
 * Removes dialog 3 and tells the user in a toast that the track info could not be obtained.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

    final class Audio46140$19 implements Runnable {
        final Audio46140 owner;

        Audio46140$19(Audio46140 audio18) {
            owner = audio18;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
