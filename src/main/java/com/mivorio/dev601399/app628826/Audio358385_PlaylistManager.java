/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time. It
 * records progress as a status that is also written to SharedPreferences, and reports each outcome
 * through local broadcasts. onHandleIntent picks a branch by action: load goes through
 * loadPlaylist, expand builds a new playlist from the current one plus resource arrays, and save
 * goes through savePlaylist. Results are kept in the static currentPlaylist, which expand and save
 * read. Cancel requests are handled in onStartCommand on the main thread, which flags the running
 * loader or expander and then stops the service.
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

public class Audio358385_PlaylistManager extends IntentService {
   static final String ACTION_PREFIX = "com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.";
   static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
   static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
   /**
    * The extra prefix is not built from ACTION_PREFIX. createLoadIntent and onHandleIntent write
    * the extra and action names out as literals equal to these constants, so renaming a constant
    * means editing those literals too.
    */
   static final String EXTRA_PREFIX = "com.mivorio.dev601399.app628826.PlaylistManager.extra.";

   static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
   static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
   static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
   private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
   /**
    * Name of the preferences file and the key under which setStatus stores the status enum's name
    * and readStatus reads it back.
    */
   private static final String PREFS_NAME = "com.mivorio.dev601399.app628826.Audio358385.PlaylistManager";
   private static final String KEY_STATUS = "STATUS";
   private LocalBroadcastManager broadcastManager;

   // manager status, kept locally and written to prefs so other components can poll it
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   /**
    * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile.
    * Nothing resets it, so it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;

   /**
    * Static, so it outlives a single service instance and can be read or set by other components
    * through getCurrentPlaylist and setCurrentPlaylist.
    */
   static private Playlist currentPlaylist;

   /**
    * Replaced by the worker thread for each job and cancelled from the main thread in
    * onStartCommand and onDestroy, hence volatile.
    */
   private volatile Playlist.PlaylistStore loader;
   private volatile Playlist.PlaylistBuilder expander;

   public Audio358385_PlaylistManager() {
      super("Audio358385_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(
            "com.mivorio.dev601399.app628826.Audio358385.PlaylistManager.action.LOAD", null, context, Audio358385_PlaylistManager.class);
      intent.putExtra(
            "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", filename);
      
      // A max age of 0 turns off the age check in loadPlaylist, which applies only when
      // maxAgeMillisecs > 0.
      intent.putExtra(
            "com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);//always load, no expiry
      return intent;
   }

   /**
    * Returns null when the load is cancelled, fails or is too old. A failed store sets
    * ERROR_LOADING; a cancelled one sets no status here.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist playlist = null;
      loader = new Playlist.PlaylistStore();
      if (loader != null) {
         try {
            // The time is taken before the load, so age is measured from the request. For example,
            // with maxAge 86400000 and a stored timestamp 90,000,000 ms before now, age exceeds
            // maxAge and the result is STALE with null returned. A timestamp later than now gives
            // a negative age, which is also treated as stale.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.isFailed())) {
               long age = now - loader.timestamp;
               if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loader.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService is told about the playlist here, before onHandleIntent stores it
                  // in currentPlaylist and broadcasts.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            // A failure reported by the store sets ERROR_LOADING after the freshness branch, which
            // the store skips when failed.
            if (loader.isFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            // A missing file is not broadcast as an error here. onHandleIntent then sends
            // PLAYLIST_NOT_LOADED carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been written yet. A stored string that matches no
    * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(KEY_STATUS)) {
         status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   public static String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Audio358385_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
      // an error broadcast. An IOException from the store ends the same way.
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistStore(playlist);
         if (loader == null)
            return;
         try {
            loader.save(this, filename);
            // The status is persisted before PLAYLIST_SAVED is sent, so a receiver that calls
            // readStatus sees SAVED.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   /**
    * commit() writes synchronously, so the stored status is on disk before any broadcast that
    * follows it. Callers of readStatus in other components therefore see the state that matches
    * the broadcast.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status name tells receivers which failure occurred, for example ERROR_SAVING or
      // CANCELLED_LOADING.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These checks read the persisted status rather than the field, so they can be called from any
    * component with a context.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A running save is left alone. Only a pending or running load is marked cancelled, while an
      // expander in progress is cancelled whatever the status.
      if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
         loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      if (expander != null && (expander.isPending() || expander.isRunning()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) { // load playlist from file
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent
                  .getStringExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME");
            // When the extra is absent, the max age defaults to 86,400,000 ms, which is 24 hours.
            // createLoadIntent passes 0 instead, so any age is accepted.
            final long maxAge = intent
                           .getLongExtra(
                                    "com.mivorio.dev601399.app628826.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    86400000);
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the result, because loadPlaylist returns null for a
            // cancelled load without setting a status. An expander cancelled earlier in this
            // instance also makes a load count as cancelled.
            if (cancelled || loader != null && loader.isCancelled() || expander != null && 
            		expander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            } else if (playlist != null) {
               if (playlist != null) {
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is set before the broadcast, so a receiver calling
                  // getCurrentPlaylist gets the new playlist.
                  currentPlaylist = playlist;
                  broadcastIntent.putExtra(
                        "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", filename);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            } else {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries the status that loadPlaylist left behind, such as STALE, NOT_FOUND or
               // ERROR_LOADING, so receivers can tell why nothing was loaded.
               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
               broadcastIntent.putExtra(
                     "com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcastIntent);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a current playlist. Without one, the branch goes straight to
            // ERROR_EXPANDING with a null playlist ID.
            Playlist source = currentPlaylist;
            String currentPlaylistID = null;
            if (source != null) {
               currentPlaylistID = source.id;
               // Each ID defaults to 0 and must name a string-array resource. getStringArray
               // throws Resources.NotFoundException for an unknown ID, and nothing here catches
               // it.
               final int filesResId = intent.getIntExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResId = intent.getIntExtra(
                           "com.mivorio.dev601399.app628826.PlaylistManager.extra.TITLES_RES_ID", 0);
                     final int descriptionsResId = intent.getIntExtra(
                           "com.mivorio.dev601399.app628826.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                           0);
                     final int trackTypesResId = intent
                           .getIntExtra(
                                    "com.mivorio.dev601399.app628826.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                     final String filename = intent
                           .getStringExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME");
                     // An empty filename disables the follow-up save. A null filename passes this
                     // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                     boolean saveAfterExpanding = !"".equals(filename)
                           && intent
                                    .getBooleanExtra(
                                             "com.mivorio.dev601399.app628826.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                             false);
                     Playlist playlist;
                     // A cancel that arrived before the build starts ends the job with
                     // CANCELLED_EXPANDING, and no builder is created.
                     if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
               } else {
                  Resources resources = getResources();
                  if (resources != null) {
                     // The builder starts from the source's id and title, and the metadata copied
                     // below keeps the source's timestamp, description, type and path. addTracks
                     // takes the four parallel arrays in a single call.
                     expander = new Playlist.PlaylistBuilder(source.id, source.title);
                     if (expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.sourceTimestamp = source.sourceTimestamp;
                        expander.description = source.description;
                        expander.type = source.type;
                        expander.path = source.path;
                        playlist = expander.addTracks(
                              filenames,
                              titles,
                              descriptions,
                              trackTypes).build();
                     } else {
                        playlist = null;
                     }
                  } else {
                     playlist = null;
                  }
               }

               // A cancel received while building wins over any playlist the builder returned.
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylistID);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // Receives the expanded playlist, before currentPlaylist is replaced by it.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  // The follow-up save writes the newly expanded playlist. The status moves from
                  // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(playlist, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, currentPlaylistID);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, currentPlaylistID);
            }
         } else if (ACTION_SAVE.equals(action)) { // save current playlist to file
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent
                  .getStringExtra("com.mivorio.dev601399.app628826.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds at this moment, whether it came from the last
            // load, the last expand or setCurrentPlaylist.
            savePlaylist(Audio358385_PlaylistManager.currentPlaylist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
         }
      }
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // This runs on the main thread before the intent is queued, so a cancel reaches the job
         // now running instead of waiting behind it. The cancel intent still reaches
         // onHandleIntent, which does nothing with it.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            if (expander != null)
            	expander.cancel();
            // stopSelf asks the system to stop the service, which leads to onDestroy and its own
            // cancellation of any unfinished loader or expander.
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
