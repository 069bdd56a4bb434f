/*
 * Fills Audio46114's track-info fields for one AudioItem when the InfoCallback delivers, after
 * removing dialog 3, and then marks the info as showing and shows dialog 2.
 */
package fr.norvivan.naturesounds;

final class Audio46114$17 implements InfoCallback {
   final Audio46114 outer;
   final AudioItem item;
   Audio46114$17(Audio46114 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onInfo(TrackInfo info) {
      outer.removeDialog(3);
      Audio46114.access$5300(outer);

      outer.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with artist, album and year set to empty strings
      // instead of keeping earlier values; title and description always come from the item.
      if (info != null) {
         outer.trackInfoArtist = info.artist;
         outer.trackInfoAlbum = info.album;
         outer.trackInfoYear = info.year;
      } else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
      }
      outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = this.item.description;
      Audio46114.access$5100(outer);
      outer.showingTrackInfo = true;
      Audio46114.access$5500(outer);
      outer.showDialog(2);
   }
}
