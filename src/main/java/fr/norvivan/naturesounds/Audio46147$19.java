/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; duration value
 * 1 is Toast.LENGTH_LONG.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46147$19 implements Runnable {
    final Audio46147 this$0;

    Audio46147$19(Audio46147 audio46147) {
        this.this$0 = audio46147;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
