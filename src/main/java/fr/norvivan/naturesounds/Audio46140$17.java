/*
 * Track-info callback for one item: it removes dialog 3, fills the owner's track-info fields from
 * the item's title and description plus the returned artist, album and year, marks
 * showingTrackInfo, and shows dialog 2.
 */
package fr.norvivan.naturesounds;

    final class Audio46140$17 implements TrackInfoListener {
        final Audio46140 owner;
        final AudioItem item;

        Audio46140$17(Audio46140 audio18, AudioItem audioItem) {
            owner = audio18;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            owner.removeDialog(3);
            Audio46140.access$5300(owner);
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Audio46140.access$5100(owner);
            owner.showingTrackInfo = true;
            Audio46140.access$5500(owner);
            owner.showDialog(2);
        }
    }
