package fr.norvivan.naturesounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE intents one at a time on its worker thread. Each
 * step's status is kept in a field and also written to shared preferences, so the static
 * isLoading/isSaving/getStatus helpers can read it from other components.
 */
public class Audio46142_PlaylistManager extends IntentService
{
	/** Chargeur/enregistreur de la playlist. */
	private volatile Playlist.PlaylistLoader loadTask;
	/** Expandeur de playlist (complète chaque morceau à partir de tableaux de ressources). */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, so it must stay
	 * volatile. Only ever set to true, so every later LOAD or EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Starts as UNKNOWN and setStatus calls value.name(), so this is never null when
	 * broadcastError calls status.name().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Préfixe devant précéder toutes les actions (envoyées par ou destinées à) Audio46142_PlaylistManager. */
	public static String getActionPrefix()
	{
		return "fr.norvivan.naturesounds.Audio46142" + ".PlaylistManager.";
	}

	/**
	 * Crée l'intent de chargement d'une playlist depuis un fichier local, sans limite d'âge.
	 * @param context Contexte de l'appelant.
	 * @param filename Nom du fichier de la playlist.
	 * @return Intent destiné à ce service.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("fr.norvivan.naturesounds.Audio46142.PlaylistManager.action.LOAD", null, context,
				Audio46142_PlaylistManager.class);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist. If the extra is absent,
		// onHandleIntent uses a 24 h default instead.
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/** Playlist actuellement chargée (get/set). */
	private static Playlist currentPlaylist;

	/**
	 * @return Playlist La playlist actuellement chargée/sélectionnée en mémoire.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * @param playlist Nouvelle playlist courante/sélectionnée.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Renvoie true si le statut de la dernière opération de gestion de playlist était <code>LOADING</code>
	 * ou <code>EXPANDING</code>.
	 * @param contextWrapper Contexte à consulter pour lire les préférences de l'application (statut de la playlist).
	 * @return boolean true si le statut indique que la playlist est en cours de chargement/agrandissement.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Renvoie true si le statut de la dernière opération de gestion de playlist était <code>EXPANDING</code>.
	 * @param contextWrapper Contexte à consulter pour lire les préférences de l'application (statut de la playlist).
	 * @return boolean true si le statut indique que la playlist est en cours d'agrandissement.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Renvoie true si le statut de la dernière opération de gestion de playlist était <code>SAVING</code>
	 * ou <code>EXPANDING</code>.
	 * @param contextWrapper Contexte à consulter pour lire les préférences de l'application (statut de la playlist).
	 * @return boolean true si le statut indique que la playlist est en cours d'enregistrement/agrandissement.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lit le statut de la dernière opération effectuée sur une playlist.
	 * @param contextWrapper Contexte à consulter pour lire les préférences de l'application (statut de la playlist).
	 * @return PlaylistStatus
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match the ones written in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("fr.norvivan.naturesounds.Audio46142.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a constant name,
			// for example after a constant is renamed.
			playlistStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Charge une playlist depuis un fichier local et la renvoie.
	 * @param filename Chemin du fichier local.
	 * @param maxAgeMillisecs Âge maximal autorisé pour la playlist (un résultat <strong>null</strong> est renvoyé si l'âge du fichier
	 * est supérieur au nombre de millisecondes spécifié).
	 * @return Playlist désérialisée depuis le fichier, ou <strong>null</strong> si le chargement a échoué ou a été annulé.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is read before the file, so age is measured from the start of the load.
				// Example: timestamp 1,000, now 86,402,000, max 86,400,000 gives age 86,401,000,
				// which is STALE.
				long nowMillisecs = System.currentTimeMillis();
				loadTask.load(this, filename);
				// If the loader is cancelled, null is returned and the status is left as the caller
				// set it. If it fails without an exception, null is returned with ERROR_LOADING.
				if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
					// On s'assure que le fichier n'est pas trop 'vieux' (i.e. produit il y a trop longtemps).
					long playlistAge = nowMillisecs - loadTask.timestamp;
					// A future timestamp (negative age) also counts as STALE. A max age of zero or
					// less skips the check.
					if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (!loadTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Enregistre une playlist sur le disque.
	 * @param playlist Playlist à enregistrer.
	 * @param filename Fichier de destination de la sauvegarde de la playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty argument gives ERROR_SAVING. A null filename is left out of the error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save task is stored in loadTask so CANCEL and onDestroy can reach it. onDestroy
			// leaves it running while the status is SAVING.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					onPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first so broadcasts built right after use the new value. commit() writes
	 * before returning, so getStatus in other components sees the value immediately.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// Sauvegarde du statut dans les préférences partagées.
		SharedPreferences prefs = getSharedPreferences("fr.norvivan.naturesounds.Audio46142.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Diffuse une alerte indiquant que la playlist a été enregistrée.
	 * @param filename Nom du fichier d'enregistrement de la playlist.
	 */
	private void onPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.naturesounds.Audio46142.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Diffuse une alerte d'erreur accompagnée du statut courant.
	 * @param filename Nom de fichier de la playlist concernée (peut être null).
	 * @param playlistId ID de la playlist concernée (peut être null).
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("fr.norvivan.naturesounds.Audio46142.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	public Audio46142_PlaylistManager()
	{
		super("Audio46142_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast manager is set before
		// onHandleIntent uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file write can finish. Loads and expansions
		// are marked cancelled.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
			loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("fr.norvivan.naturesounds.Audio46142.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is set before the filename is checked, so isLoading reports true at
				// once. An empty name then replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				// 24 h par défaut.
				long maxAgeMillisecs = intent.getLongExtra("fr.norvivan.naturesounds.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked even when a playlist was loaded. A cancelled result is
				// never made current.
				if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
					(expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent intentPlaylistLoaded = new Intent();
						intentPlaylistLoaded.setAction("fr.norvivan.naturesounds.Audio46142.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get
						// this playlist.
						setCurrentPlaylist(playlist);
						intentPlaylistLoaded.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
						intentPlaylistLoaded.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(intentPlaylistLoaded);
					}
				} else {
					Intent i = new Intent();
					i.setAction("fr.norvivan.naturesounds.Audio46142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason for receivers, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(i);
				}
			} else if ("fr.norvivan.naturesounds.Audio46142.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio46142_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					// Aucune playlist courante à agrandir.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// The four resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for 0. Callers must supply all four.
				int filesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("fr.norvivan.naturesounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename with the flag set reaches
				// savePlaylist and gives ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) &&
						intent.getBooleanExtra("fr.norvivan.naturesounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				if (cancelled) {
					// Interruption avant expansion de la playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the current playlist's id and tracks.
							// Channel, title, description and redistributionLog are copied below.
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								String[] tracksFiles = resources.getStringArray(filesResId);
								String[] tracksTitles = resources.getStringArray(titlesResId);
								String[] tracksDescriptions = resources.getStringArray(descriptionsResId);
								String[] tracksTypes = resources.getStringArray(trackTypesResId);
								expandTask.channel = playlist.channel;
								expandTask.title = playlist.title;
								expandTask.description = playlist.description;
								expandTask.redistributionLog = playlist.redistributionLog;
								newPlaylist = expandTask.expand(tracksFiles, tracksTitles, tracksDescriptions, tracksTypes).build();
							}
						}
					}
				}
				// Cancellation during expansion takes priority over any result the expander
				// produced.
				if (expandTask != null && expandTask.isCancelled()) {
					// Interruption lors du processus d'expansion de la playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// On notifie le service audio que la playlist a été agrandie.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent intentPlaylistExpanded = new Intent();
						intentPlaylistExpanded.setAction("fr.norvivan.naturesounds.Audio46142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, as with LOAD.
						setCurrentPlaylist(newPlaylist);
						intentPlaylistExpanded.putExtra("fr.norvivan.naturesounds.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						localBroadcastManager.sendBroadcast(intentPlaylistExpanded);
					}
					// Si on doit enregistrer la playlist agrandie :
					if (shouldSave) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("fr.norvivan.naturesounds.Audio46142.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio46142_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra("fr.norvivan.naturesounds.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("fr.norvivan.naturesounds.Audio46142.PlaylistManager.action.CANCEL".equals(action)) {
				// rien à faire (l'annulation est traitée dans onStartCommand).
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, so CANCEL takes effect while a long load or
		// expansion is still running on the worker thread.
		if (intent != null && "fr.norvivan.naturesounds.Audio46142.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
