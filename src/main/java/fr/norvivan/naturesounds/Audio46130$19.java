/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast over the activity.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46130$19
  implements Runnable
{
  private final Audio46130 activity;
  
  Audio46130$19(Audio46130 paramAudio46130)
  {
    this.activity = paramAudio46130;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
