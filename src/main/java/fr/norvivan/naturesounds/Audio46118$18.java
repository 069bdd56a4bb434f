/*
 * Removes dialog 3 and shows dialog 2 for the captured item, with only its title and description
 * filled and every other track info field emptied.
 */
package fr.norvivan.naturesounds;

final class Audio46118$18 implements Runnable {
   final Audio46118 this$0;
   final AudioItem val$item;

   Audio46118$18(Audio46118 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      // Unlike the loaded-info path, the dialog is prepared before the fields are set.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
