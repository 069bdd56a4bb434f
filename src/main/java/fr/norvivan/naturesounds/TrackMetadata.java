package fr.norvivan.naturesounds;

/**
 * What track info found out about a track: the tags of a file (title, artist, album, year), or
 * the status of a live stream's server as its status page (7.html) tells it: current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
public final class TrackMetadata
{
	private static final TrackMetadata EMPTY = new TrackMetadata();

	/** Non-zero when the stream is online. */
	public int online;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbps. */
	public int bitrate;

	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	private String songTitle = "";

	/**
	 * The shared instance that stands for "nothing found"; callers compare with it by reference.
	 */
	public static TrackMetadata empty()
	{
		return EMPTY;
	}

	/**
	 * The song the stream is playing; empty, never null, when it is not known.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads a status page: its text is "current,status,peak,max,unique,bitrate,song", the song
	 * title possibly holding commas. Returns null when the page is not such a status.
	 */
	public static TrackMetadata parse(String page)
	{
		String text = page.replaceAll("<[^>]*>", "").trim();
		String[] values = text.split(",", 7);

		if (values.length < 6)
			return null;

		try
		{
			TrackMetadata metadata = new TrackMetadata();
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.online = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
			metadata.songTitle = values.length > 6 ? values[6].trim() : "";
			return metadata;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
