/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a toast.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46115$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio46115 this$0;

    Audio46115$19(Audio46115 audio46115)
    {
        this$0 = audio46115;
    }
}
