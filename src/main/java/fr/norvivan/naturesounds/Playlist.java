package fr.norvivan.naturesounds;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist screen, with its shuffle and repeat modes and the current track.
 * A playlist is known by its id (the screen's class name) and its name (the screen's storage
 * key). The screens and AudioService may share one Playlist object.
 *
 * Each screen describes its tracks in four parallel string arrays (files, titles, descriptions,
 * types); a type is one of the codes of AudioItem.Type. Assets are files of the "sounds" asset
 * folder; the other files are URLs, relative ones being resolved against R.string.media_server.
 * A playlist with a "playlist" entry is expandable: its manager fetches that playlist file (M3U)
 * and replaces the entry with the tracks it lists.
 */
public class Playlist extends PlaylistDetails
{
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/**
	 * How the playlist was made. The screens build theirs from their resources.
	 */
	public enum PlaylistSource
	{
		AUTOMATIC
	}

	/**
	 * Why the playlist moves to another track: a user's request, or the end of a track.
	 */
	public enum AdvanceReason
	{
		MANUAL,
		AUTOMATIC
	}

	/** The asset folder of the bundled sounds. */
	static final String ASSET_FOLDER = "sounds";

	private static final String TAG = "Playlist";

	/** The owning screen's class name. */
	public String id;
	/** The screen's storage key. */
	public String name;
	/** The asset folder of the playlist's bundled tracks. */
	public String folder = ASSET_FOLDER;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Kept up to date by AudioService while it plays this playlist; never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items)
	{
		this.items = items;
	}

	/**
	 * True when the playlist has an entry that only its manager can expand.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);

		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.fromCode(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0)
				return true;

		return false;
	}

	/**
	 * Called before a playlist is handed to the service. Playlists are plain objects, so there is
	 * nothing to set up.
	 */
	public static void prepare()
	{
	}

	public int size()
	{
		return items.size();
	}

	/**
	 * Null when the index is out of range.
	 */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * -1 when no track is current.
	 */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;

		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;

		return -1;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Puts the tracks in a random order; the current track stays current.
	 */
	public void shuffle()
	{
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, new Random());

		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/**
	 * Moves to the previous track; before the first one it wraps to the last when all tracks
	 * repeat.
	 */
	public void previous()
	{
		if (items.isEmpty())
			return;

		if (currentIndex > 0)
			currentIndex--;
		else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1)
			currentIndex = items.size() - 1;
	}

	/**
	 * Moves to the next track. At the end of a track that repeats, the same track stays current.
	 * After the last track the playlist wraps to the first, but the end of the last track stops
	 * the playlist (no current track) unless all tracks repeat.
	 */
	public void advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return;

		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;

		if (currentIndex < items.size() - 1)
			currentIndex++;
		else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = 0;
		else
			currentIndex = -1;
	}

	/**
	 * The same playlist: the same screen and storage key, whatever its tracks or order.
	 */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && equal(id, other.id) && equal(name, other.name);
	}

	/**
	 * The same tracks in the same order.
	 */
	public boolean hasSameOrder(Playlist other)
	{
		if (other == null || other.items.size() != items.size())
			return false;

		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;

		return true;
	}

	private static boolean equal(String first, String second)
	{
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * Builds a playlist from a screen's resource arrays (in a screen), or from the arrays its
	 * manager reads, expanding the playlist entries (on the manager's worker thread).
	 */
	public static class PlaylistExpander extends PlaylistDetails
	{
		private enum State
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Becomes the playlist's name. */
		public String key;
		/** Becomes the playlist's id. */
		public String playlistId;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

		private final Context context;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;
		private volatile HttpURLConnection activeConnection;

		public PlaylistExpander(Context context)
		{
			this.context = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String name)
		{
			this.context = SoundsApplication.getContext();
			this.playlistId = id;
			this.key = name;
		}

		/**
		 * Adds the tracks of the four resource arrays.
		 */
		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();

			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
				resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry of the parallel arrays. A playlist entry is fetched and
		 * replaced with the tracks it lists; one that cannot be fetched is left out. Arrays that
		 * are missing or of different lengths make build() fail.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			if (state == State.CANCELLED)
				return this;

			if (files == null || titles == null || descriptions == null || types == null
				|| titles.length != files.length || descriptions.length != files.length || types.length != files.length)
			{
				state = State.FAILED;
				return this;
			}

			state = State.RUNNING;

			for (int i = 0; i < files.length && state != State.CANCELLED; i++)
			{
				AudioItem.Type type = AudioItem.Type.fromCode(types[i]);
				String uri = type == AudioItem.Type.ASSET ? files[i] : resolve(files[i]);

				if (type == AudioItem.Type.PLAYLIST)
				{
					try
					{
						items.addAll(fetchPlaylist(uri, descriptions[i]));
					}
					catch (IOException e)
					{
						Log.w(TAG, "Playlist " + uri + " could not be expanded", e);
					}
				}
				else
					items.add(new AudioItem(type, uri, titles[i], descriptions[i]));
			}

			if (state == State.RUNNING)
				state = State.DONE;

			return this;
		}

		/**
		 * The playlist, or null when the expansion failed or was cancelled.
		 */
		public Playlist build()
		{
			if (state == State.FAILED || state == State.CANCELLED)
				return null;

			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.copyDetails(this);
			playlist.id = playlistId;
			playlist.name = key;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.playbackState = playbackState;
			return playlist;
		}

		public void cancel()
		{
			state = State.CANCELLED;
			HttpURLConnection connection = activeConnection;

			if (connection != null)
				connection.disconnect();
		}

		public boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public boolean isRunning()
		{
			return state == State.RUNNING;
		}

		public boolean isPending()
		{
			return state == State.PENDING;
		}

		private String resolve(String file)
		{
			if (file.contains("://"))
				return file;

			return context.getString(R.string.media_server) + file;
		}

		/**
		 * Reads an M3U playlist: each "#EXTINF:seconds,title" line names the track on the next
		 * line; a length of -1 marks a live stream. Relative locations are resolved against the
		 * playlist's URL.
		 */
		private List<AudioItem> fetchPlaylist(String uri, String description) throws IOException
		{
			List<AudioItem> tracks = new ArrayList<>();
			URL url = new URL(uri);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			activeConnection = connection;

			try
			{
				if (state == State.CANCELLED)
					return tracks;

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				boolean live = false;
				String line;

				while ((line = reader.readLine()) != null && state != State.CANCELLED)
				{
					line = line.trim();

					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						String location = new URL(url, line).toString();
						tracks.add(new AudioItem(live ? AudioItem.Type.LIVE : AudioItem.Type.REMOTE, location,
							title != null ? title : line, description));
						title = null;
						live = false;
					}
				}
			}
			finally
			{
				activeConnection = null;
				connection.disconnect();
			}

			return tracks;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON) in the app's private files. Loading is done in two
	 * steps: load() reads the file and its save time, getPlaylist() builds the playlist.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it cannot
		 * be read; a file that is not a playlist leaves the loader failed.
		 */
		public void load(Context context, String filename) throws IOException
		{
			if (state == LoadState.CANCELLED)
				return;

			state = LoadState.RUNNING;

			try (InputStream input = new FileInputStream(context.getFileStreamPath(filename)))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int count;

				while ((count = input.read(buffer)) != -1 && state != LoadState.CANCELLED)
					bytes.write(buffer, 0, count);

				if (state == LoadState.CANCELLED)
					return;

				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = LoadState.DONE;
			}
			catch (JSONException e)
			{
				Log.w(TAG, filename + " is not a playlist file", e);
				state = LoadState.FAILED;
			}
			catch (IOException e)
			{
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * The playlist read by load(), or null when nothing was loaded.
		 */
		public Playlist getPlaylist(Context context)
		{
			if (json == null)
				return null;

			try
			{
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();

				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(AudioItem.Type.valueOf(track.getString("type")), track.getString("uri"),
						track.optString("title", null), track.optString("description", null));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}

				Playlist result = new Playlist(items);
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", ASSET_FOLDER);
				result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));

				JSONObject details = json.getJSONObject("details");

				for (java.lang.reflect.Field field : detailFields())
					field.set(result, details.optString(field.getName(), null));

				return result;
			}
			catch (JSONException | IllegalArgumentException | IllegalAccessException e)
			{
				Log.w(TAG, "The playlist file is not complete", e);
				state = LoadState.FAILED;
				return null;
			}
		}

		/**
		 * Writes the playlist given to the constructor, dated now.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;

			try
			{
				JSONObject file = new JSONObject();
				file.put("timestamp", System.currentTimeMillis());
				file.put("id", playlist.id);
				file.put("name", playlist.name);
				file.put("folder", playlist.folder);
				file.put("source", playlist.source != null ? playlist.source.name() : null);
				file.put("shuffleMode", playlist.shuffleMode.name());
				file.put("repeatMode", playlist.repeatMode.name());

				JSONObject details = new JSONObject();

				for (java.lang.reflect.Field field : detailFields())
					details.put(field.getName(), field.get(playlist));

				file.put("details", details);

				JSONArray tracks = new JSONArray();

				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("type", item.type.name());
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}

				file.put("tracks", tracks);

				try (FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					output.write(file.toString().getBytes("UTF-8"));
				}

				state = LoadState.DONE;
			}
			catch (JSONException | IllegalAccessException e)
			{
				state = LoadState.FAILED;
				throw new IOException("The playlist could not be written", e);
			}
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}
	}
}
