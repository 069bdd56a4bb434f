/*
 * Needs no fetched track info, so artist, album, year and shoutcast are always blank and only the
 * item supplies values.
 */
package fr.norvivan.naturesounds;

// Shows the track info dialog with only the item's title and description.
final class Audio46113$18 implements Runnable {
  final Audio46113 outer;
  final AudioItem item;

  Audio46113$18(Audio46113 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.resetTrackInfoState();

    // The dialog is prepared before the fields are filled; the display update runs after they are
    // set.
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.updateTrackInfoDisplay();
    outer.showingTrackInfo = true;
    outer .showDialog( 2 );
  }
}
