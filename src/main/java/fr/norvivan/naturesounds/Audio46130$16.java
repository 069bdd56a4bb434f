/*
 * Receives the metadata download for one AudioItem and passes the result, with that item, to the
 * activity's showTrackInfo; status strings are kept in lastHtml only for codes -3 and -1.
 */
package fr.norvivan.naturesounds;

final class Audio46130$16 implements TrackMetadataDownloader.DownloadListener
{
  private final Audio46130 activity;
  private final AudioItem item;
  
  Audio46130$16(Audio46130 paramAudio46130, AudioItem paramAudioItem)
  {
    this.activity = paramAudio46130;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onDownloaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }
  
  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.activity.lastHtml = paramString;
    }
  }
}
