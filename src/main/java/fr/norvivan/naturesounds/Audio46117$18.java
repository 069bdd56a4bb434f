/*
 * Runnable that opens the track-info dialog for one AudioItem showing only its title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package fr.norvivan.naturesounds;

final class Audio46117$18 implements Runnable {
    final Audio46117 this$0;
    final AudioItem val$item;

    Audio46117$18(Audio46117 this$0, AudioItem item) {
      this.this$0 = this$0;
      this.val$item = item;
    }
    
    @Override
    public final void run() {
      this.this$0.removeDialog(3);
      Audio46117.access$5300(this.this$0);
      // Unlike the listener in Audio46117$17, access$5500 runs here before the fields are filled,
      // not after access$5100.
      Audio46117.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio46117.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
