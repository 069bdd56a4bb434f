/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving the
 * track-info fields unchanged.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46114$19 implements Runnable {
final Audio46114 outer;
   Audio46114$19(Audio46114 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
