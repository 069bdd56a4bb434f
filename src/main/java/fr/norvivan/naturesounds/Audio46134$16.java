/*
 * Passes one item's downloader events to the activity: metadata goes to onTrackMetadata with the
 * item, and an error with code -1 or -3 stores its URL in lastBadHtml.
 */
package fr.norvivan.naturesounds;

/**
 * An event listener for Downloader
 */
final class Audio46134$16 implements Downloader.DownloadListener
{
    final Audio46134 activity;
    final AudioItem item;

    Audio46134$16(final Audio46134 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata track)
    {
        activity.onTrackMetadata(item, track);
    }
    
    /* Error codes for which we set lastBadHtml */
    @Override
    public final void onError(final String url, final int errorCode)
    {
        // Any other error code is ignored, so lastBadHtml keeps its earlier value.
        switch (errorCode) {
            case -1:
            case -3:
                activity.lastBadHtml = url;
                break;
        }
    }
}
