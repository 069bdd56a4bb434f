/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46113$19 implements Runnable {
  final Audio46113 outer;

  Audio46113$19(Audio46113 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer .removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
