/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also writes its status to private
 * shared preferences, so other components can poll progress through readStatus and the isX helpers
 * without binding. The playlist in use is held in a static field that every service instance and
 * caller shares. Load and expand replace it on success, while expand and save read it, so they
 * need an earlier load or setLoadedPlaylist. A cancel request is handled on the main thread in
 * onStartCommand, and the worker checks it after each load or expansion.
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

public class Audio358386_PlaylistManager extends IntentService {
    /**
     * Also used as the name of the shared-preferences file that holds the persisted status under
     * the key "STATUS".
     */
    private static final String NAME = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager";
    /**
     * Every ACTION_ constant starts with this prefix, which getActionPrefix exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev601399.app628826.Audio358386.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev601399.app628826.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a load intent has no max-age extra;
     * createLoadIntent puts 0, so its loads accept a saved copy of any age.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the current load or save, so a cancel or onDestroy can mark it CANCELLED
     * while it runs.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the status; setStatus keeps it equal to the persisted value, and
     * broadcastError reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio358386_PlaylistManager() {
        super("Audio358386_PlaylistManager");
    }
    
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent ret = new Intent(Audio358386_PlaylistManager.ACTION_LOAD, null, context, Audio358386_PlaylistManager.class);
        ret.putExtra(Audio358386_PlaylistManager.EXTRA_FILENAME, filename);
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }
    
    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or reported in error. A
     * store that reports an error without throwing sets ERROR_LOADING; a cancelled one no status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist ret = null;
        // The store is replaced on each load, so later cancel checks only see the store of the
        // latest load or save.
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // The time is taken before load runs. For example, with maxAgeMillis 86,400,000, a
                // file whose timestamp is 90,000,000 ms older than now is STALE. A timestamp later
                // than now gives a negative age, which is also STALE unless maxAgeMillis is 0 or
                // less.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (!this.store.isCancelled() && !this.store.isFailed()) {
                    final long age = now - this.store.timestamp;
                    // a max age of zero or less accepts a saved copy of any age
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        ret = this.store.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // loadedPlaylist or broadcasts it.
                        AudioService.onPlaylistLoaded(ret);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
                if (this.store.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }
    
    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio358386_PlaylistManager.NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
    
    public static String getActionPrefix() {
        return Audio358386_PlaylistManager.ACTION_PREFIX;
    }
    
    static void setLoadedPlaylist(final Playlist playlist) {
        Audio358386_PlaylistManager.loadedPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save ends the same way, because only success returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(Audio358386_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio358386_PlaylistManager.EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The field is set first so that broadcastError reports the new value. commit writes
     * synchronously, so a readStatus made after this returns sees the new status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(Audio358386_PlaylistManager.NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The receiver learns the kind of failure only from the status extra, so callers set the
     * status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio358386_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio358386_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(Audio358386_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio358386_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return Audio358386_PlaylistManager.loadedPlaylist;
    }
    
    /**
     * These helpers read the persisted status, not the field, so they work from any component and
     * show the last status written even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent, savePlaylist and broadcastError all send through this manager, so it
        // must exist before the first intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store in the middle of a save is left to finish. A pending or running load store is
        // marked CANCELLED instead.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio358386_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is written before any work starts, so isLoadingOrExpanding returns true
                // for the whole load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio358386_PlaylistManager.EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(Audio358386_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio358386_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loadPlaylist returns. A playlist that has
                    // already loaded, and been passed to AudioService, is then reported as
                    // CANCELLED_LOADING and is not stored.
                    if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio358386_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is stored before the broadcast goes out, so a
                            // receiver that calls getLoadedPlaylist gets the new playlist.
                            Audio358386_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio358386_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio358386_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Audio358386_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here distinguishes STALE, NOT_FOUND and ERROR_LOADING.
                        broadcastIntent.putExtra(Audio358386_PlaylistManager.EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(Audio358386_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when the filename extra is null or empty; loadPlaylist is not
                    // called.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (Audio358386_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion builds a new playlist from the currently loaded one; the original
                // object is not modified.
                final Playlist orig = Audio358386_PlaylistManager.loadedPlaylist;
                String playlistId = null;
                if (orig != null) {
                    playlistId = orig.id;
                    // Each resource id extra defaults to 0. Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // supply all four ids.
                    final int resIdFiles = intent.getIntExtra(Audio358386_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(Audio358386_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(Audio358386_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTypes = intent.getIntExtra(Audio358386_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio358386_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfter = false;
                    // A null filename passes this check, so saveAfter can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(Audio358386_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // a cancelled expansion is reported here, once
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, orig.id);
                        return;
                    }
                    else if (orig != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The builder takes its id and title from orig, and the four other
                            // metadata fields are copied below. The tracks come from four parallel
                            // string arrays that are passed to addTracks together.
                            this.expander = new Playlist.PlaylistBuilder(orig.id, orig.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(resIdFiles);
                                final String[] titles = res.getStringArray(resIdTitles);
                                final String[] descriptions = res.getStringArray(resIdDescriptions);
                                final String[] types = res.getStringArray(resIdTypes);
                                this.expander.description = orig.description;
                                this.expander.author = orig.author;
                                this.expander.artwork = orig.artwork;
                                this.expander.link = orig.link;
                                playlist = this.expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This catches a cancel that arrived while the builder was running, which the
                    // cancelled check above could not see.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the expanded playlist, before loadedPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio358386_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static is replaced before the broadcast, as in the load branch.
                            Audio358386_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(Audio358386_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfter) {
                            // The save runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    // Reached when no playlist has been loaded or set; the error broadcast then
                    // carries neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio358386_PlaylistManager.ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. A null value ends as
                // ERROR_SAVING with an error broadcast.
                this.savePlaylist(Audio358386_PlaylistManager.loadedPlaylist, intent.getStringExtra(Audio358386_PlaylistManager.EXTRA_FILENAME));
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread, so a cancel takes effect while the worker is still busy.
        // The flag and the cancelled store or builder are checked by onHandleIntent once the
        // current step returns.
        if (intent != null && Audio358386_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels any store or builder that is still
            // pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
