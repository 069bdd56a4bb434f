/*
 * Download listener tied to one owner and item: on error codes -3 or -1 it keeps the message in
 * owner.lastBadHtml, and on a result it passes the item and its metadata to the owner.
 */
package fr.norvivan.naturesounds;

final class Audio46140$16 implements Downloader.DownloadListener {
    final Audio46140 owner;
    final AudioItem item;

    Audio46140$16(Audio46140 audio18, AudioItem audioItem) {
        owner = audio18;
        item = audioItem;
    }

    @Override
    public final void onError(String msg, int responseCode) {
        // Any other error code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = msg;
        }
    }

    @Override
    public final void onResult(TrackMetadata meta) {
        Audio46140.access$3300(owner, item, meta);
    }
}
