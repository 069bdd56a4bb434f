/*
 * Removes dialog 3, then fills the track info fields from the item alone, blanking artist, album,
 * year and shoutcast, and shows dialog 2.
 */
package fr.norvivan.naturesounds;

/**
 * Shows the track info dialog without retrieved track info
 */
final class Audio46134$18 implements Runnable
{
    final Audio46134 activity;
    final AudioItem item;

    Audio46134$18(final Audio46134 activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetForTagStrings();
        activity.startTagAuthorsManager();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view is refreshed only once every field is set, and showingTrackInfo is raised
        // before dialog 2 opens.
        activity.updateTrackInfoView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
