/*
 * Download listener bound to one Audio46111 instance and one AudioItem: it passes incoming
 * metadata on together with that item.
 */
package fr.norvivan.naturesounds;

final class Audio46111$16 implements Downloader.DownloadListener {
 private final Audio46111 this$0;
 private final AudioItem val$item;

 Audio46111$16(Audio46111 audio46111, AudioItem audioItem)
 {
     this$0 = audio46111;
     val$item = audioItem;
 }

 @Override
 public final void onMetadata(TrackMetadata metadata) {
   Audio46111.access$3300(this$0, val$item, metadata);
 }

 @Override
 public final void onHtmlResult(String html, int code)
 {
   // Only codes -1 and -3 store the HTML in lastBadHtml; any other code leaves it unchanged.
   switch (code) {
   case -1:
   case -3:
     this$0.lastBadHtml = html;
   }
 }
}
