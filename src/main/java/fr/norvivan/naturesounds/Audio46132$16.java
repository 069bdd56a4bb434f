/*
 * Download callback tied to one AudioItem and the outer Audio46132. It hands the metadata and the
 * item to access$3300, and keeps the response text in lastHtml only for codes -3 and -1.
 */
package fr.norvivan.naturesounds;

final class Audio46132$16 implements Downloader.DownloadListener {
 
 final Audio46132 this$0;
 final AudioItem val$item;


    Audio46132$16(Audio46132 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
 
 
 @Override
 public final void onTrackMetadata(TrackMetadata trackInfo) {
  Audio46132.access$3300((Audio46132)this$0, val$item, trackInfo);
 }
 
 @Override
 public final void onDownloaded(String jsonResponse, int responseCode) {
  switch (responseCode) {
   case -3:
    case -1:
     ((Audio46132)this$0).lastHtml = jsonResponse;
     
     break;
     default:
      
      break;
  }
 }
}
