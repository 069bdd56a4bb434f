/*
 * Download listener bound to one Audio46148 and AudioItem that passes track metadata to
 * Audio46148.access$3300 and keeps the badHtml text of some failures.
 */
package fr.norvivan.naturesounds;

final class Audio46148$16 implements Downloader.DownloadListener {
    
    final Audio46148 activity;
    final AudioItem item;
    
    Audio46148$16(Audio46148 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        Audio46148.access$3300(activity, item, metadata);
    }
    
    @Override
    public final void onDownloadError(String badHtml, int errorCode) {
        // Only codes -3 and -1 store badHtml; other codes change nothing.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
    
}
