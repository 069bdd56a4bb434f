/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, duration 1.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46118$19 implements Runnable {
   final Audio46118 this$0;

   Audio46118$19(Audio46118 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
