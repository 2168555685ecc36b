package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio358390_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.action.CANCEL";

    // Available intent filters
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager.broadcast.ERROR";

    // Available extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev601399.app628826.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Task status
    private static final String PREF_STATUS = "STATUS";
    /**
     * This is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread. It is also mirrored in preferences so that
     * the static readers can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Local variables
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * This is static so the playlist outlives this service instance and can be reached through
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Playlist shared preferences
     */

    /**
     * Preference name
     */
    private static final String PREF_NAME = "com.mivorio.dev601399.app628826.Audio358390.PlaylistManager";

    /**
     * Default milliseconds of inactivity before a playlist is regarded as stale
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Constructor
     */
    public Audio358390_PlaylistManager() {
        super("Audio358390_PlaylistManager");
    }

    /**
     * Creates an intent, with the correct action and data,
     * for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio358390_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A zero max age turns off the staleness check in loadPlaylist, so this intent loads the
        // file whatever its age. The 24 h default applies only when the extra is absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return i;
    }

    /**
     * Gets the prefix of this class's actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Actions and broadcasts start with PREF_NAME plus "." and match this prefix. The extras
        // use a different prefix and do not.
        return PREF_NAME + ".";
    }

    /**
     * Gets the status of the last load/expand/save task.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get preferences
        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // With no stored status, the result is UNKNOWN.
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // PlaylistStatus constant, for example after an enum constant is renamed.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Gets the loaded playlist, if any.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Gets whether the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the current playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether the current playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the loaded playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcaster will be used to broadcast intents to local listeners only
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Update status and preferences
                setStatus(PlaylistStatus.LOADING);

                // Get load parameters
                final String PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // A value of zero or less disables the age check.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Load the playlist
                Playlist playlist = null;
                // For a null filename, broadcastError leaves the filename extra off. An empty
                // filename is still put into the error broadcast.
                if (PLAYLIST_FILENAME != null && !"".equals(PLAYLIST_FILENAME)) {
                    playlist = loadPlaylist(PLAYLIST_FILENAME, MAX_AGE_MILLISECS);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(PLAYLIST_FILENAME, null);
                    return;
                }

                // Final check for cancellation before processing corresponding intent
                if (cancelled
                        || (store != null && store.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // This branch is reached when onStartCommand set the flag or marked the store
                    // CANCELLED during the load, even if a playlist was read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(PLAYLIST_FILENAME, null);
                } else {
                    if (playlist != null) {
                        // Broadcast and save the loaded playlist
                        if (playlist != null) {
                            // Success, so broadcast an intent containing the id of the loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist is only replaced on success, so after a failure
                            // the previous one stays available.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast empty intent and status
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Update status and preferences
                setStatus(PlaylistStatus.EXPANDING);

                // Get currently loaded playlist
                final Playlist currentPlaylist = Audio358390_PlaylistManager.loadedPlaylist;

                if (currentPlaylist != null) {
                    // Expand the currently loaded playlist if possible
                    String expandedPlaylistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Get the additional audio file details
                    final String PLAYLIST_FILENAME;
                    // A missing extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException. That exception is not caught here.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    PLAYLIST_FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean SAVE_AFTER_EXPANDING = !"".equals(PLAYLIST_FILENAME)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the current playlist with the new audio file details
                    if (!cancelled) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder reuses the current id and name, so expandedPlaylistId
                            // equals the id of the expanded playlist.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(FILES_RES_ID);
                                String[] titles = res.getStringArray(TITLES_RES_ID);
                                String[] descriptions = res.getStringArray(DESCRIPTIONS_RES_ID);
                                String[] trackTypes = res.getStringArray(TRACK_TYPES_RES_ID);
                                // The header fields are copied so the expanded playlist keeps the
                                // original's dates and validity window.
                                expander.lastUpdateDate = currentPlaylist.lastUpdateDate;
                                expander.copyright = currentPlaylist.copyright;
                                expander.validUntilMillisecs = currentPlaylist.validUntilMillisecs;
                                expander.cacheValidForMillisecs = currentPlaylist.cacheValidForMillisecs;
                                expandedPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // Final check for cancellation before processing corresponding intent
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the AudioService that the playlist has been expanded
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Success, so broadcast an intent with the playlist id
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // If required, save the expanded playlist
                            if (SAVE_AFTER_EXPANDING) {
                                // Saving moves the status from EXPANDED to SAVING and then to
                                // SAVED or ERROR_SAVING. The saved broadcast follows the expanded
                                // one.
                                savePlaylist(expandedPlaylist, PLAYLIST_FILENAME);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, expandedPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no loaded playlist, or with a null or empty filename, this ends in
                // ERROR_SAVING and an error broadcast.
                savePlaylist(Audio358390_PlaylistManager.loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Reset default intent behaviour and allow onStartCommand to do the work
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker thread is still busy with an earlier load or expand. The cancelled flag is never
     * cleared, so every later intent this instance handles sees it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If cancellation requested, set a flag and stop this IntentService after canceling loading and/or expanding
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once a CANCEL arrives, any load still running ends with CANCELLED_LOADING, and
                // any expansion not yet started ends with CANCELLED_EXPANDING.
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // IntentService quits its worker looper in onDestroy, so intents queued behind the
                // current one are dropped.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, CANCEL included. That is why
        // onHandleIntent has an empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Tries to load the required playlist file,
     * but only if not too old
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Reset store and attempt to load the requested playlist
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // If necessary, check to see if the playlist is too stale to use (loading the file is not necessary for this)
                long nowMillisecs = System.currentTimeMillis();
                store.load(this, filename);

                // Run checks before actually loading the file
                if (store.isCancelled()) {
                    // An early return leaves the status at LOADING; the caller reports
                    // CANCELLED_LOADING.
                    return playlist;
                }
                if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Check whether playlist is too old to use by comparing milliseconds
                long playlistAgeMillisecs = nowMillisecs - store.timestamp;     // Need to look for rollover to the "past"
                // A max age of zero or less skips both checks.
                if (maxAgeMillisecs > 0) {
                    if (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Otherwise load the playlist
                playlist = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Notify the AudioService that the playlist has been loaded so it can
                // download any necessary files to local storage
                AudioService.onPlaylistLoaded(playlist);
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
     * Saves the specified playlist with the specified filename
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the store field, so a later CANCEL or onDestroy acts on this save
            // rather than on the last load.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }

            try {
                store.save(this, playlistFilename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
                return;
            }
            setStatus(PlaylistStatus.SAVED);

            // Broadcast success
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            broadcaster.sendBroadcast(broadcastIntent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    /*
     * Sets the playlist status in memory and in shared preferences
     */
    private void setStatus(PlaylistStatus status) {
        // The in-memory value is what broadcasts and onDestroy use, so set the status before
        // calling broadcastError.
        this.status = status;

        // Update the shared preferences
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so readStatus called from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts specified error information
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status sent is whatever was set last, which tells receivers why the task failed.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Stop any running playlist load tasks
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
            }
        }

        // Stop any running playlist expand tasks
        if (expander != null) {
            // Only a builder that is still working is cancelled. A finished builder is left as it
            // is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

}
