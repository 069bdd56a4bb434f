/*
 * Removes dialog 3 from its Audio46133 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46133$19 implements Runnable {
    final Audio46133 this$0;

    Audio46133$19(Audio46133 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
