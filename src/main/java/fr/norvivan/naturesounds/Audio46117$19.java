/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be retrieved.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46117$19 implements Runnable {
    final Audio46117 this$0;

    Audio46117$19(Audio46117 this$0) {
      this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      // The owner itself serves as the toast's Context.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
