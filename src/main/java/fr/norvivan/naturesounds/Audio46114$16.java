/*
 * Passes an HtmlInfoTask result for one AudioItem to Audio46114 through access$3300; on error only
 * codes -3 and -1 have any effect, other codes are ignored.
 */
package fr.norvivan.naturesounds;

final class Audio46114$16 implements HtmlInfoTask.ResultListener {
   final Audio46114 outer;
   final AudioItem item;
   Audio46114$16(Audio46114 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }
   @Override
   public final void onResult(TrackInfo2 info) {
      Audio46114.access$3300(outer, this.item, info);
   }
   @Override
   public final void onError(String itemUrl, int err) {
      switch(err) {
         case -3:
         case -1:
            // remember the URL that failed with these error codes
            outer.lastBadUrl = itemUrl;
      }
   }
}
