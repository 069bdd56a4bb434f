/*
 * Fills the owner's track-info fields with only the item's title and description, leaving artist,
 * album, year and shoutcast empty, then swaps dialog 3 for dialog 2 with showingTrackInfo set.
 */
package fr.norvivan.naturesounds;

    final class Audio46140$18 implements Runnable {
        final Audio46140 owner;
        final AudioItem item;

        Audio46140$18(Audio46140 audio18, AudioItem audioItem) {
            owner = audio18;
            item = audioItem;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Audio46140.access$5300(owner);
            Audio46140.access$5500(owner);
            // These fields are set after access$5500 is called, whereas the listener version calls
            // it after setting showingTrackInfo.
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            Audio46140.access$5100(owner);
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }
