/*
 * When track info arrives, it removes dialog 3, refills the track info fields from the captured
 * item and the loaded artist, album and year, refreshes the views and shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46118$17 implements TrackInfoListener {
   final Audio46118 this$0;
   final AudioItem val$item;

   Audio46118$17(Audio46118 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info still opens the dialog, with empty artist, album and year.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
