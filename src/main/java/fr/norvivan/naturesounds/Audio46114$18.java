/*
 * Shows track info without any looked-up data: after removing dialog 3, title and description come
 * from the item, every other track-info field is cleared, and dialog 2 is shown.
 */
package fr.norvivan.naturesounds;

final class Audio46114$18 implements Runnable {
   final Audio46114 outer;
   final AudioItem item;
   Audio46114$18(Audio46114 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Audio46114.access$5300(outer);
      Audio46114.access$5500(outer);
      outer.trackInfoTitle = this.item.title;
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      Audio46114.access$5100(outer);
      outer.showingTrackInfo = true;
      outer.showDialog(2);
   }
}
