/*
 * Passes an HtmlInfoTask's outcome to the Audio46116 activity for one AudioItem.
 */
package fr.norvivan.naturesounds;

final class Audio46116$16 implements HtmlInfoTask.ResultListener {

    @Override
    public void
    onResult (TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public void
    onStatus (String html, int status) {
        // Only codes -3 and -1 store the HTML; any other code leaves lastHtml as it was.
        if (status != -3 && status != -1) {
            return;
        }
        activity.lastHtml = html;
    }


    Audio46116$16 (Audio46116 activity, AudioItem item) {
        super();

        this.activity = activity;
        this.item = item;
    }

    final Audio46116 activity;
    final AudioItem item;
}
