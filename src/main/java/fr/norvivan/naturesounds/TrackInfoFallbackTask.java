/*
 * Runnable that fills the activity's track info fields from the item alone, taking its title and
 * description and setting artist, album, year and shoutcast to empty strings. It removes dialog 3
 * and calls the activity's helpers before the fields are set, then marks track info as showing and
 * opens dialog 2.
 */
package fr.norvivan.naturesounds;

final class TrackInfoFallbackTask implements Runnable {

   final Audio46145 activity;
   final AudioItem item;

   TrackInfoFallbackTask(Audio46145 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio46145.access$5300(this.activity);
      Audio46145.access$5500(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio46145.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
