/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread. It keeps
 * one process-wide current playlist in a static field and reports results to other components
 * through local broadcasts. Progress is mirrored as a PlaylistStatus name in private
 * SharedPreferences, which the static is... helpers read back. Loading reads a stored playlist and
 * can reject it as stale; expanding builds a new playlist from the current one plus string-array
 * resources named in the intent, and can save it afterwards; saving writes the current playlist. A
 * cancel request acts in onStartCommand on the main thread, setting flags that the worker checks.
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

/**
 * Loads, expands and saves playlists in the background and reports the
 * progress through local broadcasts.
 */
public class Audio358384_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the status; it is also the base of
	 * getActionPrefix.
	 */
	static final String PREFERENCES_NAME = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	static final String ACTION_LOAD = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_LOADED = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_NOT_LOADED = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_EXPANDED = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_SAVED = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev601399.app628826.Audio358384.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Age limit in milliseconds. When the extra is absent the load uses one day (86,400,000); a
	 * value of 0 or less turns off the expiry check.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev601399.app628826.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel request and never cleared here, so every later request handled by this
	 * instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the status; the copy written to preferences by setStatus is what
	 * readStatus returns.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance within the process; load and expand write
	 * it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	public Audio358384_PlaylistManager() {
		super("Audio358384_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/* package */ static Intent createLoadIntent(final Context context, final String fileName) {
		Intent result = new Intent(Audio358384_PlaylistManager.ACTION_LOAD, null,
				context, Audio358384_PlaylistManager.class);
		result.putExtra(Audio358384_PlaylistManager.EXTRA_FILENAME, fileName);
		result.putExtra(Audio358384_PlaylistManager.EXTRA_MAX_AGE, 0L);
		return result;
	}
	
	/**
	 * Returns a playlist only when the store neither failed nor was cancelled and its timestamp is
	 * recent enough; otherwise it returns null with the status naming the reason. A cancelled load
	 * leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		PlaylistStatus loadErrorStatus = PlaylistStatus.UNKNOWN;
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistStore();
		if (this.loader != null) {
			try {
				// The time is taken before the load, so the age is measured from the start of this
				// request.
				final long now = System.currentTimeMillis();
				
				this.loader.load(this, fileName);
				
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					// A cancelled or failed load returns null. A failed one ends in ERROR_LOADING; the
					// caller reports a cancelled one as CANCELLED_LOADING.
					if (this.loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				else {
					// Expiry time check
					final long elapsedTime = now - this.loader.timestamp;
					// Example: with maxAge 86,400,000 and a timestamp stored 25 hours earlier,
					// elapsedTime is 90,000,000, which exceeds maxAge, so the result is STALE. A
					// timestamp in the future gives a negative age and is also treated as stale.
					if (maxAge > 0
							&& (elapsedTime < 0 || elapsedTime > maxAge)) {
						// Stale
						setStatus(PlaylistStatus.STALE);
						
						return result;
					}
					
					result = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Hand the loaded playlist to the player service.
					AudioService.onPlaylistLoaded(result);
					
					return result;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				loadErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				loadErrorStatus = PlaylistStatus.ERROR_LOADING;
			} 
			setStatus(loadErrorStatus);
		}
		return result;
	}
	
	/* package */ static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) {
			result =  PlaylistStatus.valueOf(preferences.getString(STATUS,
						PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * Builds the prefix from the preferences name plus a dot.
	 */
	public static String getActionPrefix() {
		return Audio358384_PlaylistManager.PREFERENCES_NAME + ".";
	}
	
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		Audio358384_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING with
	 * an error broadcast. The same happens when the store throws an IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			this.loader = new Playlist.PlaylistStore(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, fileName);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(Audio358384_PlaylistManager.BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(
							Audio358384_PlaylistManager.EXTRA_FILENAME,
							fileName);
					this.broadcaster.sendBroadcast(intent);
					
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				} 
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes the status to disk synchronously, so it is already stored when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(
				Audio358384_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status currently held goes out as the error reason, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcaster is created here because onCreate runs before any intent reaches
		// onHandleIntent, which sends through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return Audio358384_PlaylistManager.currentPlaylist;
	}
	
	/* package */ static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/* package */ static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/* package */ static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onDestroy() {
		// A save that is in progress is left to finish; a pending or running load or expansion is
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day in milliseconds when the intent carries no max age.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
				// Any one of three cancel signals makes the outcome CANCELLED_LOADING, even if a
				// playlist was loaded.
				if (!this.cancelled
						&& (this.loader == null || !this.loader.isCancelled())
						&& (this.expander == null || !this.expander.isCancelled())) {
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio358384_PlaylistManager.BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is stored before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(Audio358384_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(Audio358384_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							this.broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// For a null result the status carries the reason: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio358384_PlaylistManager.BROADCAST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Audio358384_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(Audio358384_PlaylistManager.EXTRA_FILENAME, fileName);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist sourcePlaylist = getCurrentPlaylist();
				String playlistId = null;
				Playlist result = null;
				boolean save = false;
				
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					
					// All four resource ids default to 0 when the extra is missing.
					final int filesResId = intent.getIntExtra(Audio358384_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio358384_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio358384_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio358384_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(Audio358384_PlaylistManager.EXTRA_FILENAME);
					// Saving after expansion is considered only when the file name extra is not
					// the empty string.
					if (!"".equals(fileName)) {
						save = intent.getBooleanExtra(Audio358384_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else {
						final Resources resources = this.getResources();
						if (sourcePlaylist != null && resources != null) {
							// The builder starts from the source's id and title and copies the
							// remaining metadata. Tracks come from the four parallel resource
							// arrays.
							this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
			
								this.expander.description = sourcePlaylist.description;
								this.expander.artwork = sourcePlaylist.artwork;
								this.expander.author = sourcePlaylist.author;
								this.expander.copyright = sourcePlaylist.copyright;
								result = this.expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Cancellation is checked again after building, so a cancel that arrives during
				// the build throws away the result.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService receives the expanded result.
					AudioService.onPlaylistExpanded(result);
					
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio358384_PlaylistManager.BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(result);
						broadcastIntent.putExtra(Audio358384_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
						this.broadcaster.sendBroadcast(broadcastIntent);
					}
					
					// When saving follows, the final status is SAVED or ERROR_SAVING rather than
					// EXPANDED.
					if (save) {
						savePlaylist(result, intent.getStringExtra(Audio358384_PlaylistManager.EXTRA_FILENAME));
						return;
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and overwrites it with SAVED or
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(Audio358384_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel request takes effect while
	 * the worker is still busy. It sets the volatile flags, cancels the current store and builder,
	 * and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (Audio358384_PlaylistManager.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
