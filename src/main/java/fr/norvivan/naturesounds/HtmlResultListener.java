/*
 * Passes an HTML request's result, together with the item it was made for, to the activity; on
 * error codes -3 and -1 it only stores the message in trackInfoError, and other codes are ignored.
 */
package fr.norvivan.naturesounds;

final class HtmlResultListener implements HtmlRequest.Listener {

   final Audio46145 activity;
   final AudioItem item;

   HtmlResultListener(Audio46145 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(HtmlResult result) {
      Audio46145.access$3300(this.activity, this.item, result);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
      default:
         break;

      case -3: 
      case -1: 
         this.activity.trackInfoError = message;
         break;
      }
   }
}
