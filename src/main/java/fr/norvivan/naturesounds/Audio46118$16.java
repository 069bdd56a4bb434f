/*
 * Passes downloaded metadata for the captured item to showTrackInfo. On error codes -3 or -1 it
 * keeps the returned HTML in lastHtml; other errors are ignored.
 */
package fr.norvivan.naturesounds;

final class Audio46118$16 implements TrackMetadataDownloader.DownloadListener {
   final Audio46118 this$0;
   final AudioItem val$item;

   Audio46118$16(Audio46118 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onDownloaded(TrackMetadata metadata) {
      this.this$0.showTrackInfo(this.val$item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      if(code == -3 || code == -1) {
         this.this$0.lastHtml = html;
      }

   }
}
