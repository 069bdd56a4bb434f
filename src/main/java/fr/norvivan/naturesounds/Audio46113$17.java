/*
 * Fills the outer activity's track info fields for one item when track info arrives, then shows
 * the info dialog.
 */
package fr.norvivan.naturesounds;

final class Audio46113$17 implements TrackInfoListener {
  final Audio46113 outer;
  final AudioItem item;

  Audio46113$17(Audio46113 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfoReceived( TrackInfo trackInfo1 ) {
    outer .removeDialog(3);
    outer .resetTrackInfoState();
    outer.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blank; title and
    // description always come from the item.
    if( trackInfo1 != null ) {
      outer.trackInfoArtist = trackInfo1.artist;
      outer.trackInfoAlbum = trackInfo1.album;
      outer.trackInfoYear = trackInfo1.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is blanked on both paths.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoDisplay();
    // The flag is set before the dialog is prepared and shown.
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer .showDialog( 2 );
  }
}
