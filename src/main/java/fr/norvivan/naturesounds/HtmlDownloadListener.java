/*
 * Relays a download result for one audio item back to the player activity. Metadata goes to
 * showTrackInfo, and a failed page may be kept on the activity as lastBadHtml.
 */
package fr.norvivan.naturesounds;

final class HtmlDownloadListener implements Downloader.DownloadListener {
    final Audio46119 owner;
    final AudioItem item;


    HtmlDownloadListener(Audio46119 aPlayerActivity, AudioItem aAudioItem) {
        owner = aPlayerActivity;
        item = aAudioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata md) {
        owner.showTrackInfo(item, md);
    }

    @Override
    public final void onDownloadFailed(String html, int errCode) {
        // keep the page only for error codes -3 and -1
        if (errCode == -3
                || errCode == -1) {
            owner.lastBadHtml = html;
        }
    }

}
