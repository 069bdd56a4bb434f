package fr.norvivan.naturesounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in saved instance state and in SetRingtoneService's intent,
 * so it is Parcelable.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track, named in the playlists' track_types arrays by their code.
	 */
	public enum Type
	{
		/** A sound bundled in the app's assets, under the playlist's folder. */
		ASSET("asset"),
		/** An audio file on the sound library's server; it can be downloaded to the cache. */
		REMOTE("remote"),
		/** A live stream; its server has a status page but it cannot be downloaded. */
		LIVE("live"),
		/** A playlist file on the server; expanding the playlist replaces it with its tracks. */
		PLAYLIST("playlist");

		final String code;

		Type(String code)
		{
			this.code = code;
		}

		public boolean isLive()
		{
			return this == LIVE;
		}

		/**
		 * The kind named by a track_types entry; an unknown code is an error in the resources.
		 */
		static Type fromCode(String code)
		{
			for (Type type : values())
				if (type.code.equals(code))
					return type;

			throw new IllegalArgumentException("Unknown track type: " + code);
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	/** The asset file name (relative to the playlist's folder) or the track's URL. */
	public String uri;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/**
	 * A placeholder that is the same as no real track.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Null-safe: two nulls are the same, a null and a track are not.
	 */
	public static boolean areSame(AudioItem first, AudioItem second)
	{
		return first == second || (first != null && first.isSameAs(second));
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isDownloadable()
	{
		return type == Type.REMOTE;
	}

	/**
	 * True when the track has a URL worth sharing.
	 */
	public boolean isRemote()
	{
		return type == Type.REMOTE || type == Type.LIVE;
	}

	/**
	 * The same kind, location and title. The empty placeholder matches no track.
	 */
	public boolean isSameAs(AudioItem other)
	{
		return other != null && uri != null && type == other.type && uri.equals(other.uri)
			&& (title == null ? other.title == null : title.equals(other.title));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(type != null ? type.name() : null);
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String type = in.readString();
			AudioItem item = new AudioItem(type != null ? Type.valueOf(type) : null, in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
