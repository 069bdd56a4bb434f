package fr.norvivan.naturesounds;

/**
 * Listens for track info download events.
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    /**
     * Reference to the audio activity instance
     */
    final Audio46139 activity;
    /**
     * Reference to the {@link AudioItem} whose info is downloaded
     */
    final AudioItem item;
    
    TrackInfoDownloadListener(Audio46139 activity,
            AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Passes the item this listener was created with, so a late result still names the item it
        // was requested for.
        activity.showTrackInfo(item, metadata);
    }
    
    @Override
    public final void onError(String html, int errorNo) {
        // Only these error codes keep the received text
        switch (errorNo) {
            case -3:
            case -1:
                // Last statement in the switch, so no break is needed; a case added below would
                // fall through into it.
                activity.lastBadHtml = html;
        }
    }
}
