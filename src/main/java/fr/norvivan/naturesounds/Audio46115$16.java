/*
 * Download callback for one AudioItem: metadata goes to access$3300 with that item.
 */
package fr.norvivan.naturesounds;

final class Audio46115$16 implements Downloader.DownloadListener {

    Audio46115$16(Audio46115 audio46115, AudioItem audioitem)
    {
        this$0 = audio46115;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        Audio46115.access$3300(this$0, val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 store the message in lastBadHtml.
        switch (i)
        {
        default:
            return;

        case -1: 
        case -3: 
            break;
        }
        this$0.lastBadHtml = s;
    }

    final Audio46115 this$0;
    final AudioItem val$item;
}
