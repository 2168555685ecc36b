/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step's status is written to shared
 * preferences, so other components can poll it through the static helpers. The static current
 * playlist links the actions: load and expand replace it, while expand and save read it. Cancel
 * requests are caught in onStartCommand on the main thread, so they can flag the loader, builder
 * and cancelled field while the worker is still busy.
 */
package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio358388_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.mivorio.dev601399.app628826.Audio358388.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String EXTRA_STATUS = "com.mivorio.dev601399.app628826.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String SETTINGS_NAME = "com.mivorio.dev601399.app628826.Audio358388.PlaylistManager";
	static final String SETTINGS_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing sets it back to false, so it stays true for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on the worker thread by each load or save, and read on the main thread by
	 * onStartCommand and onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it survives after the service instance is destroyed and is shared with callers of
	 * the static getter and setter.
	 */
	private static Playlist currentPlaylist; //Current playlist, set after a load or an expansion completes
	/**
	 * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
	 * copy its name into the intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio358388_PlaylistManager() {
		super("Audio358388_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, which loadPlaylist treats as accepting a file of any age; an intent
	 * without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio358388_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null) {
			try {
				// Taken before the load so that time spent reading does not count toward the
				// playlist's age.
				long nowMillisec = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancel no status is set here; a store that failed ends in ERROR_LOADING
				// below.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMillis = nowMillisec - playlistLoader.timestamp;
					// A max age of 0 or less accepts any age. Otherwise, with a max of 86400000
					// and a file written two hours ago, the age is 7200000 and the file is FRESH.
					// A timestamp in the future gives a negative age and is STALE.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist as
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Works from any ContextWrapper, so activities can read the status the service persisted. It
	 * returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxWrapper.getSharedPreferences(Audio358388_PlaylistManager.SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Audio358388_PlaylistManager.SETTINGS_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(Audio358388_PlaylistManager.SETTINGS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy can see it; onDestroy leaves the store
			// untouched while the status is SAVING, so a write in progress is not cancelled.
			playlistLoader = new Playlist.PlaylistStore(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before persisting so broadcastError reports the new value. commit() writes
	 * synchronously, so readStatus sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(SETTINGS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status as EXTRA_STATUS, so callers must set the status first. Filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Because the status persists in preferences, this reflects the last recorded step, even if
	 * the service has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//Stop any loading or expanding. The loader is left alone while writing to file!
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (Audio358388_PlaylistManager.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(Audio358388_PlaylistManager.EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, which is one day.
				long maxAgeMillis = intent.getLongExtra(Audio358388_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L); //Defaults to one day
				
				Playlist loadedPlaylist = null;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrived during the load
					// overrides whatever status loadPlaylist set.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio358388_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can fetch the playlist through
							// getCurrentPlaylist.
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(Audio358388_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio358388_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio358388_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Audio358388_PlaylistManager.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Audio358388_PlaylistManager.EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Audio358388_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a later setCurrentPlaylist call does not change
				// the source partway through the expansion.
				Playlist expandPlaylist = currentPlaylist; //Get the current playlist at the time of expanding
				String expandPlaylistId = null;
				Playlist expandedPlaylist = null;
				
				if (expandPlaylist != null) {
					expandPlaylistId = expandPlaylist.id; //If there is no playlist there cannot be a playlist id
					// Resource ids default to 0 when the extra is missing, and each one is passed
					// to getStringArray as is.
					int filesResourceId = intent.getIntExtra(Audio358388_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(Audio358388_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(Audio358388_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(Audio358388_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio358388_PlaylistManager.EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null filename still passes
					// this check and is then rejected by savePlaylist with ERROR_SAVING.
					boolean isSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio358388_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel received before the builder exists ends the request at once with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					} else if (expandPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Kept in a volatile field so onStartCommand or onDestroy can cancel
							// it from the main thread during addTracks or build.
							playlistExpander = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResourceId);
								String[] titles = res.getStringArray(titlesResourceId);
								String[] descs = res.getStringArray(descriptionsResourceId);
								String[] trackTypes = res.getStringArray(trackTypesResourceId);
								// Only the id and title go through the constructor; the
								// description, author, category and artwork are carried over from
								// the source playlist.
								playlistExpander.description = expandPlaylist.description; //Copy from current
								playlistExpander.author = expandPlaylist.author; //Copy from current
								playlistExpander.category = expandPlaylist.category; //Copy from current
								playlistExpander.artwork = expandPlaylist.artwork; //Copy from current
								expandedPlaylist = playlistExpander.addTracks(files, titles, descs, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder takes precedence over any playlist it managed to build.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio358388_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Made current before the broadcast, so receivers and a following save
							// both see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Audio358388_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (isSaveAfterExpanding) {
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandPlaylistId);
					}
				} else {
					// With no current playlist there is no id to report, so both the filename and
					// playlist id extras are left out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Audio358388_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; otherwise the status
				// moves on to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Reads the playlist left by the last load, expand or setCurrentPlaylist call; if
				// none exists, the save fails.
				Playlist saveCurrentPlaylist = currentPlaylist;
				String saveFilename = intent.getStringExtra(Audio358388_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(saveCurrentPlaylist, saveFilename);
			} else if (Audio358388_PlaylistManager.ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued for the worker, so a cancel reaches the
	 * running loader or builder straight away.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//Cancel requests are handled here so they take effect while onHandleIntent() is still working
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Requests a stop; onDestroy then cancels any store or builder still pending or
				// running, unless a save is in progress.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and later reaches the empty
		// ACTION_CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
