/*
 * Fills the activity's track info fields when a lookup returns, then opens dialog 2. Title and
 * description always come from the item, artist, album and year come from the TrackInfo or become
 * empty strings when it is null, and shoutcast is always cleared. Unlike the fallback task, it
 * calls access$5500 only after the fields are set.
 */
package fr.norvivan.naturesounds;

final class TrackInfoLoadedListener implements TrackInfoCallback {

   final Audio46145 activity;
   final AudioItem item;

   TrackInfoLoadedListener(Audio46145 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audio46145.access$5300(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio46145.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      Audio46145.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
