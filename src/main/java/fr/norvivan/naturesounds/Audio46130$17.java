/*
 * Fills the activity's track-info fields once track info for one AudioItem arrives, then opens
 * dialog 2 in place of dialog 3. Title and description always come from the item; artist, album
 * and year come from the TrackInfo, and the shoutcast field is always cleared.
 */
package fr.norvivan.naturesounds;

final class Audio46130$17 implements TrackInfoListener
{
  private final Audio46130 activity;
  private final AudioItem item;
  
  Audio46130$17(Audio46130 paramAudio46130, AudioItem paramAudioItem)
  {
    this.activity = paramAudio46130;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    TrackInfo localTrackInfo;
    if (paramTrackInfo != null)
    {
      localTrackInfo = paramTrackInfo;
      this.activity.trackInfoArtist = localTrackInfo.artist;
      localTrackInfo = paramTrackInfo;
      this.activity.trackInfoAlbum = localTrackInfo.album;
      localTrackInfo = paramTrackInfo;
      this.activity.trackInfoYear = localTrackInfo.year;
    }
    else
    {
      // A null TrackInfo still opens the dialog, with empty artist, album and year and only the
      // item's own text.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.applyTrackInfoFields();
    this.activity.showingTrackInfo = true;
    this.activity.dismissTrackInfoProgress();
    this.activity.showDialog(2);
  }
}
