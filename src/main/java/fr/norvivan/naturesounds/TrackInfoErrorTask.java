/*
 * Runnable that removes dialog 3 from the activity and shows a toast saying track info could not
 * be fetched.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

   final Audio46145 activity;

   TrackInfoErrorTask(Audio46145 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1)
		.show();
   }
}
