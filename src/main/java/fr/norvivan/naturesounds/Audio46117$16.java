/*
 * Download callback tied to one Audio46117 and one AudioItem: received metadata is passed with
 * that item to access$3300, and certain response codes save the response text on the owner.
 */
package fr.norvivan.naturesounds;

final class Audio46117$16 implements Downloader.DownloadListener {
    final Audio46117 this$0;
    final AudioItem val$item;
    
    Audio46117$16(Audio46117 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
    }
    
    @Override
    public final void onMetadata(TrackMetadata metadata) {
      Audio46117.access$3300(this.this$0, this.val$item, metadata);
    }
    
    @Override
    public final void onResponse(String bytes, int httpResponseCode) {
      switch (httpResponseCode) {
        default:
          break;
        // Only codes -1 and -3 keep the response text; any other code leaves lastBadHtml as it
        // was.
        case -1:
        case -3:
          this.this$0.lastBadHtml = bytes;
          break;
      } 
    }
  }
