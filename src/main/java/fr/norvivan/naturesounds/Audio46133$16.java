/*
 * Passes metadata download results for one audio item to its Audio46133: fetched metadata is shown
 * as track info for that item, and for error codes -3 or -1 the returned HTML is kept in
 * lastBadHtml.
 */
package fr.norvivan.naturesounds;

final class Audio46133$16 implements MetadataFetcher.DownloadListener {
    final Audio46133 this$0;

    final AudioItem val$item;

    Audio46133$16(Audio46133 audio,
                   AudioItem item)
    {
        this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onFailure(String html, int errcode) {
        if (errcode == -3 || errcode == -1) {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }
}
