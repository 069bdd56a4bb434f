package fr.norvivan.naturesounds;

/**
 * The descriptive fields of a playlist. The playlist managers copy them from the playlist to the
 * expander, and the playlist file keeps every one of them (see Playlist.PlaylistLoader).
 */
public abstract class PlaylistDetails
{
	public String description, author, category, version, language, title, titles, type, tracks;
	public String artwork, image, imageUrl, cover, coverImage, creator, created, modified, date;
	public String fileNames, descriptions, trackTypes, tags, categories, comment, annotation, info;
	public String infoHtmlUrl, baseUrl, baseDir, subDir, extension, mimeType, trackUrlPrefix;
	public String streamSerie, speakerSid, programSid, cardSid, channel, redistributionLog;
	public String options, settings, mode, attributes, metadata, extras, trackIndex, position;

	/**
	 * Copies every descriptive field of another playlist or expander.
	 */
	void copyDetails(PlaylistDetails other)
	{
		for (java.lang.reflect.Field field : detailFields())
		{
			try
			{
				field.set(this, field.get(other));
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The descriptive String fields, by name in the playlist file.
	 */
	static java.util.List<java.lang.reflect.Field> detailFields()
	{
		java.util.List<java.lang.reflect.Field> fields = new java.util.ArrayList<>();

		for (java.lang.reflect.Field field : PlaylistDetails.class.getDeclaredFields())
			if (field.getType() == String.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				fields.add(field);

		return fields;
	}
}
