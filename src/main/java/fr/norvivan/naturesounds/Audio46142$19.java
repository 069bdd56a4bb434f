/*
 * Closes dialog 3 on the Audio46142 screen and shows a toast saying track info could not be
 * fetched.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46142$19
implements Runnable {
    final Audio46142 this$0;

    Audio46142$19(Audio46142 audio46142) {
        this.this$0 = audio46142;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
