/*
 * Passes HtmlInfoTask results for an AudioItem on to the owner's showTrackInfo and keeps some
 * logged HTML on the owner.
 */
package fr.norvivan.naturesounds;

final class Audio46141TrackInfoResultListener implements HtmlInfoTask.ResultListener
{
	final Audio46141 owner;
	final AudioItem item;
	
	Audio46141TrackInfoResultListener(Audio46141 anOwner, AudioItem anItem)
	{
		owner = anOwner;
		item = anItem;
	}
	
	@Override
	public final void onResult(TrackInfo2 result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onLog(String badHTML, int logLevel)
	{
		// Only levels -3 and -1 store the HTML, replacing any earlier value; every other level is
		// ignored.
		if ((logLevel == -3) || (logLevel == -1))
		{
			owner.lastBadHtml = badHTML;
		}
	}

}
