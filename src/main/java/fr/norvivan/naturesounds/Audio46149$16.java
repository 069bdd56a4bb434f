/*
 * Listens to a download for one audio item, handing any metadata to the activity to show for that
 * item and, on some failures, keeping the returned page in the activity.
 */
package fr.norvivan.naturesounds;

final class Audio46149$16 implements Downloader.DownloadListener
{
    final AudioItem item;
    final Audio46149 activity;
    
    Audio46149$16(final Audio46149 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onFailure(final String lastHtml, final int n) {
        // Only these two result codes keep the returned page
        if (n != -3 && n != -1) {
            return;
        }
        this.activity.lastHtml = lastHtml;
    }
}
