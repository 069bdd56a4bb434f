/*
 * Receives the outcome of a TrackInfoFetcher request for val$item. A result is passed to
 * Audio46131 with that item, and the HTML of some failures is kept.
 */
package fr.norvivan.naturesounds;

final class Audio46131$16 implements TrackInfoFetcher.ResultListener {
    final /* synthetic */ Audio46131 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio46131$16(Audio46131 this$0, AudioItem AudioItem) {
        this.this$0 = this$0;
        this.val$item = AudioItem;
    }

    @Override
    public final void onFailure(String html, int statusCode) {
        // Only status codes -3 and -1 keep the HTML in lastBadHtml; other failures are ignored.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio46131.access$3300(this.this$0, this.val$item, trackInfo);
    }
}
