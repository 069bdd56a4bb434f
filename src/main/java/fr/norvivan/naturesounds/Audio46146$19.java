/*
 * Closes dialog 3 and shows R.string.unable_to_get_track_info as a long toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46146$19 implements Runnable {
    final Audio46146 this$0;

    Audio46146$19(Audio46146 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // this$0 serves as the toast's Context.
        Toast toast = Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
