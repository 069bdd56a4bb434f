/*
 * Fills the outer Audio46132's trackInfo fields from one AudioItem and the returned TrackInfo.
 * After removing dialog 3, it sets showingTrackInfo and then shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46132$17 implements TrackInfoListener {
 
 final Audio46132 this$0;
 final AudioItem val$item;


    Audio46132$17(Audio46132 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
 
 
 @Override
 public final void onTrackInfo(TrackInfo trackInfo) {
  ((Audio46132)this$0).removeDialog(3);
  
  Audio46132.access$5300((Audio46132)this$0);
  
  ((Audio46132)this$0).trackInfoTitle = val$item.title;
  
  // A null trackInfo leaves artist, album and year empty. Title and description always come from
  // the item, and shoutcast is always cleared.
  if ((trackInfo != null)) {
   
   ((Audio46132)this$0).trackInfoArtist = trackInfo.artist;
   
  } else {
   
   ((Audio46132)this$0).trackInfoArtist = "";
   
  }
  
  if ((trackInfo != null)) {
   
   ((Audio46132)this$0).trackInfoAlbum = trackInfo.album;
   
  } else {
   
   ((Audio46132)this$0).trackInfoAlbum = "";
   
  }
  
  if ((trackInfo != null)) {
   
   ((Audio46132)this$0).trackInfoYear = trackInfo.year;
   
  } else {
   
   ((Audio46132)this$0).trackInfoYear = "";
  }
  
  ((Audio46132)this$0).trackInfoShoutcast = "";
  
  ((Audio46132)this$0).trackInfoDescription = val$item.description;
  
  // access$5100 and access$5500 run only after all the fields are filled, and before
  // showDialog(2).
  Audio46132.access$5100((Audio46132)this$0);
  
  ((Audio46132)this$0).showingTrackInfo = true;
  
  Audio46132.access$5500((Audio46132)this$0);
  
  ((Audio46132)this$0).showDialog(2);
 }
}
