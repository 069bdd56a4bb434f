/*
 * Fills the outer Audio46132's track-info fields from the item alone: title and description are
 * copied and the other fields are emptied. It then sets showingTrackInfo and shows dialog 2 after
 * removing dialog 3.
 */
package fr.norvivan.naturesounds;

final class Audio46132$18 implements Runnable {
 
 final Audio46132 this$0;
 final AudioItem val$item;


    Audio46132$18(Audio46132 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
 
 
 @Override
 public final void run() {
  ((Audio46132)this$0).removeDialog(3);
  
  Audio46132.access$5300((Audio46132)this$0);
  
  // Here access$5500 runs before the fields are filled, unlike in Audio46132$17, where it runs
  // after them.
  Audio46132.access$5500((Audio46132)this$0);
  
  ((Audio46132)this$0).trackInfoTitle = val$item.title;
  
  ((Audio46132)this$0).trackInfoArtist = "";
  
  ((Audio46132)this$0).trackInfoAlbum = "";
  
  ((Audio46132)this$0).trackInfoYear = "";
  
  ((Audio46132)this$0).trackInfoShoutcast = "";
  
  ((Audio46132)this$0).trackInfoDescription = val$item.description;
  
  Audio46132.access$5100((Audio46132)this$0);
  
  ((Audio46132)this$0).showingTrackInfo = true;
  
  ((Audio46132)this$0).showDialog(2);
 }
}
