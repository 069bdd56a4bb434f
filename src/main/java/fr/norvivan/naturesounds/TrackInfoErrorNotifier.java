/*
 * When run, closes the loading dialog and shows a long toast saying that track info could not be
 * fetched. It must run on the UI thread, as Toast and dialogs require.
 */
package fr.norvivan.naturesounds;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {
    final Audio46119 owner;


    TrackInfoErrorNotifier(Audio46119 aPlayerActivity) {
        owner = aPlayerActivity;
    }

    @Override
    public final void run () {
        // dialog 3: loading track info
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
