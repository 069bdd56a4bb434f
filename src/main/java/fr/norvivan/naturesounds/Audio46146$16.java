/*
 * Download listener bound to one AudioItem: it forwards that item's playlist results to the
 * Audio46146 instance and keeps the message of selected status codes in its lastHtml field.
 */
package fr.norvivan.naturesounds;

final class Audio46146$16 implements Downloader.DownloadListener {
    final Audio46146 this$0;
    final AudioItem val$item;

    Audio46146$16(Audio46146 this$0, AudioItem paramAudioItem) {
        this.this$0 = this$0;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onPlaylistResult(TrackMetadata result) {
        this.this$0.notifyPlaylistResult(this.val$item, result);
    }

    @Override
    public final void onStatusChange(String message, int code) {
        // Only codes -3 and -1 store the message, each such call overwriting the previous one. All
        // other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastHtml = message;
                break;
            default:
            // other codes are ignored
        }
    }
}
