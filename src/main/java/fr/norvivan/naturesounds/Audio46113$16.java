/*
 * Download listener for one audio item: loaded metadata goes to the outer activity's track info
 * display, and some error codes record the failing URL.
 */
package fr.norvivan.naturesounds;

final class Audio46113$16 implements Downloader.DownloadListener {
  final Audio46113 outer;
  final AudioItem item;

  Audio46113$16(Audio46113 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int responseCode) {
    switch(responseCode) {
      // Both codes fall through to store the URL in lastBadHtml; any other code is ignored.
      case -3:
      case -1:
        outer. lastBadHtml = url;
      default:
    }
  }
}
