/*
 * Track-info callback for one AudioItem: it removes dialog 3, fills the owner's trackInfo fields
 * from the result or with empty strings, then opens dialog 2 with showingTrackInfo set.
 */
package fr.norvivan.naturesounds;

final class Audio46117$17 implements TrackInfoListener {
    final Audio46117 this$0;
    final AudioItem val$item;

    Audio46117$17(Audio46117 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio46117.access$5300(this.this$0);
      // Title and description always come from the item, not from the lookup result.
      this.this$0.trackInfoTitle = this.val$item.title;
      if (trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
      } else {
        // A null result still opens the dialog, just with artist, album and year blank.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      } 
      // The shoutcast field is cleared whatever the result.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio46117.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio46117.access$5500(this.this$0);
      this.this$0.showDialog(2);
    }
  }
