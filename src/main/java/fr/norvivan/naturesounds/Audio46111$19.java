/*
 * Closes dialog 3 on the Audio46111 instance and shows a toast saying track info could not be
 * fetched.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46111$19
 implements Runnable
{
 private final Audio46111 this$0;

 Audio46111$19(Audio46111 audio46111)
 {
     this$0 = audio46111;
 }

 @Override
 public final void run() {
   this$0.removeDialog(3);
   Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
 }
}
