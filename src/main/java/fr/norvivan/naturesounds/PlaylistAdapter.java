/*
 * Binds a Playlist's tracks to rows and, on long press, builds each track's context menu. A row's
 * status text comes from the playlist's playback state for the current track, and otherwise from
 * the audio cache map's download state. A local broadcast receiver listens for the cache's change
 * actions only while the RecyclerView is attached to a window, and every broadcast redraws all
 * rows. TrackHolder passes taps to the screen's click listener. On long press it asks the screen
 * for its own menu entries first, then adds the track entries.
 */
package fr.norvivan.naturesounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows the track's title and a marker of its playback or
 * download state. A tap plays the track; a long press opens the track's context menu, to which
 * the adapter adds the cache and playback entries that the track's state allows (groups 11 to
 * 19, the item id being the track's position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> implements View.OnAttachStateChangeListener
{
	/**
	 * Gets the adapter position of a tapped row; TrackHolder never passes NO_POSITION.
	 */
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/**
	 * Called before addTrackEntries, so the screen's own entries come ahead of the track entries
	 * in the menu.
	 */
	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/** The cache file of the screens, whose map tells each track's download state. */
	static final String CACHE_FILE = "audio_cache.dat";

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Inflated for every row; TrackHolder casts the views with ids row_title and row_status to
	 * TextView, so the layout must hold both.
	 */
	private final int layout;
	private Playlist playlist;
	/**
	 * True while cacheReceiver is registered, so the receiver is never registered twice or
	 * unregistered when it is not registered.
	 */
	private boolean listening;

	/** Redraws the rows when the audio cache changes a track's state or file. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Rebinds every row, since the broadcast's extras are not read to find the changed
			// track.
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int layout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layout = layout;
	}

	public void setPlaylist(Playlist playlist)
	{
		// A null playlist empties the list, as getItemCount then returns 0.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null when the position is out of range.
	 */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	/**
	 * The rows follow the cache while the list is on screen.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView list)
	{
		// Tying the receiver to the list's window attachment keeps it registered only while the
		// rows can be seen.
		list.addOnAttachStateChangeListener(this);

		// A list that is already in a window gets no attach callback for that attachment, so the
		// receiver is registered here.
		if (ViewCompat.isAttachedToWindow(list))
			onViewAttachedToWindow(list);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView list)
	{
		list.removeOnAttachStateChangeListener(this);
		// Unregisters here as well, because once the listener is removed no detach callback will
		// arrive.
		onViewDetachedFromWindow(list);
	}

	@Override
	public void onViewAttachedToWindow(View list)
	{
		// Both onAttachedToRecyclerView and the attach listener can call this; the flag keeps the
		// second call from registering again.
		if (listening)
			return;

		IntentFilter filter = new IntentFilter();

		// Four actions, each the cache's broadcast prefix plus a suffix, for example
		// fr.norvivan.naturesounds.AudioCache.broadcast.DOWNLOADED.
		for (String change : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "LOADED"})
			filter.addAction("fr.norvivan.naturesounds.AudioCache.broadcast." + change);

		// An intent matches a filter only when the filter holds every one of the intent's
		// categories, so broadcasts sent with CATEGORY_DEFAULT need this.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
		listening = true;
	}

	@Override
	public void onViewDetachedFromWindow(View list)
	{
		if (listening)
			LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);

		listening = false;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		return new TrackHolder(LayoutInflater.from(context).inflate(layout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// Binds an empty row when getItem returns null.
		holder.title.setText(item != null ? item.title : "");
		holder.status.setText(item != null ? statusOf(position, item) : "");
	}

	/**
	 * The playback state of the current track, else its download state.
	 */
	private String statusOf(int position, AudioItem item)
	{
		// Playback wins only for the current index when it is not Stopped. Paused shows
		// row_paused, and any other state shows row_playing.
		if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped)
			return context.getString(playlist.playbackState == AudioService.PlaybackState.Paused
				? R.string.row_paused : R.string.row_playing);

		CacheItem.CacheState state = cacheState(item);

		// Queued and downloading both show row_downloading, and this is checked before the cached
		// test.
		if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			return context.getString(R.string.row_downloading);

		if (isCached(item))
			return context.getString(R.string.row_downloaded);

		// A track that is neither playing, downloading nor cached shows row_live for live types,
		// or nothing.
		return item.type.isLive() ? context.getString(R.string.row_live) : "";
	}

	private static CacheItem.CacheState cacheState(AudioItem item)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		// With no cache map every track counts as NONE, so it is shown and offered as not
		// downloaded.
		return map != null ? map.getStatus(item.uri) : CacheItem.CacheState.NONE;
	}

	private static boolean isCached(AudioItem item)
	{
		AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
		return map != null && map.isInCache(item.uri);
	}

	/**
	 * The entries of groups 11 to 19 that apply to the track at the position.
	 */
	void addTrackEntries(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);

		// A position with no track adds no entries.
		if (item == null)
			return;

		boolean current = playlist.isCurrentIndex(position);
		// Only the current track carries the playlist's playback state; any other track counts as
		// Stopped, so it gets play and never pause, stop or restart.
		AudioService.PlaybackState playback = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
		CacheItem.CacheState download = cacheState(item);
		boolean downloading = download == CacheItem.CacheState.QUEUED || download == CacheItem.CacheState.DOWNLOADING;
		boolean cached = isCached(item);

		// The two download entries appear only for a downloadable track that is neither cached nor
		// already queued or downloading.
		if (item.isDownloadable() && !cached && !downloading)
		{
			menu.add(11, position, 0, R.string.audio_context_menu_download_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}

		if (downloading)
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

		// The group of the play entry tells apart a cached track (15) from one that is not (14).
		// For example, a cached current track that is Paused gets 15, 17, 18 and 19.
		if (playback != AudioService.PlaybackState.Playing)
			menu.add(cached ? 15 : 14, position, 0, R.string.audio_context_menu_play);

		if (playback == AudioService.PlaybackState.Playing)
			menu.add(16, position, 0, R.string.audio_context_menu_pause);

		// Stop and restart appear only while the current track is playing or paused.
		if (playback == AudioService.PlaybackState.Playing || playback == AudioService.PlaybackState.Paused)
		{
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_restart);
		}

		if (cached)
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
	}

	class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView status;

		TrackHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			status = (TextView) row.findViewById(R.id.row_status);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition gives NO_POSITION when the row has been removed or its data is
			// being changed, so the tap is dropped.
			int position = getAdapterPosition();

			if (position != RecyclerView.NO_POSITION)
				clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			int position = getAdapterPosition();

			if (position == RecyclerView.NO_POSITION)
				return;

			menuListener.onCreateContextMenu(menu, position);
			// Uses the same position as the screen's listener, so both sets of entries refer to
			// the same track.
			addTrackEntries(menu, position);
		}
	}
}
