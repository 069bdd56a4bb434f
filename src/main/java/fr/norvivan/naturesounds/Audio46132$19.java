/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info, using the outer
 * Audio46132 as the context.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class Audio46132$19 implements Runnable {
    
    final Audio46132 this$0;
    
    Audio46132$19(Audio46132 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        ((Audio46132)this$0).removeDialog(3);
        
        Toast.makeText(((Audio46132)this$0), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
