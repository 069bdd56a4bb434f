/*
 * Track-info listener for one AudioItem: it hands results to Audio46142.showTrackInfo and, for
 * error codes -3 and -1, records the failing URL.
 */
package fr.norvivan.naturesounds;

final class Audio46142$16 implements TrackInfoFetcher.Listener {

    final Audio46142 this$0;
    final AudioItem val$item;

    Audio46142$16(Audio46142 audio46142, AudioItem audioitem)
    {
        this$0 = audio46142;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audio46142.showTrackInfo(this$0, val$item, trackInfo);
    }

    @Override
    public final void onError(String url, int i)
    {
        // Case -3 falls through to the -1 branch. Any other code leaves lastFailedUrl unchanged.
        switch(i) {
            case -3:
            case -1:
                this$0.lastFailedUrl = url;
        }
    }
}
