/*
 * Download listener tied to one Audio46147 and one AudioItem: track metadata is passed to
 * showTrackInfo together with that item, and a response is stored in lastHtml only for codes -1
 * and -3, while other codes are dropped.
 */
package fr.norvivan.naturesounds;

final class Audio46147$16 implements Downloader.DownloadListener {
    final Audio46147 this$0;
    final AudioItem val$item;

    Audio46147$16(Audio46147 audio46147, AudioItem audioItem) {
        this.this$0 = audio46147;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata melody) {
        this.this$0.showTrackInfo(this.val$item, melody);
    }

    @Override
    public final void onResponse(String string, int n) {
        // Only codes -1 and -3 keep the response
        switch (n) {
            case -1:
            case -3: {
                this.this$0.lastHtml = string;
            }
        }
    }
}
