/*
 * Opens the track-info dialog for one AudioItem without looked-up data: it closes dialog 3 and the
 * progress display, takes title and description from the item, and leaves artist, album, year and
 * shoutcast empty.
 */
package fr.norvivan.naturesounds;

final class Audio46130$18
  implements Runnable
{
  private final Audio46130 activity;
  private final AudioItem item;
  
  Audio46130$18(Audio46130 paramAudio46130, AudioItem paramAudioItem)
  {
    this.activity = paramAudio46130;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.dismissTrackInfoProgress();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.applyTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
