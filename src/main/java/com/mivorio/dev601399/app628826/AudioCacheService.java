/*
 * Runs as an Android service that keeps a per-file map of audio cache entries keyed by source URI.
 * It downloads entries through FileDownloader and saves or restores maps through AudioCacheLoader
 * and AudioCacheSaver. Requests arrive as start intents in onStartCommand or as direct calls
 * through the binder. Results come back as local broadcasts to four inner receivers, which update
 * the current map and re-announce them under AudioCache broadcast actions. The fields currentFile,
 * loadingFile and savingFile track which map is active, being loaded and being saved, and a static
 * name-to-map registry keeps maps reachable across file switches. A counter of active downloads
 * keeps the service in the foreground; when it reaches zero the current map is saved if it changed
 * since the last completed save.
 */
package com.mivorio.dev601399.app628826;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
	/**
	 * Static, so entries outlive this service instance: each non-empty file name maps to its
	 * AudioCacheMap. registerCache creates it on first use and getCache reads it; a
	 * ConcurrentHashMap rejects null keys and values, which registerCache avoids by removing the
	 * name when given a null map.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * An empty currentFile means no file has been chosen yet; setActiveFile treats that case
	 * specially by carrying the interim map over to the first real name.
	 */
	private String currentFile = "";
	/**
	 * When non-empty, names a file to load once the running save ends; startLoader and a matching
	 * LOADED result clear it.
	 */
	private String queuedFile = "";
	/**
	 * loadingFile and savingFile name the load or save in flight. Loader and saver results are
	 * acted on only when their FILENAME extra matches, and startLoader and startSaver refuse to
	 * restart a name that is still in flight; each is reset to an empty string when its operation
	 * ends and when the service is created or destroyed.
	 */
	@Nullable private String loadingFile;
	@Nullable private String savingFile;
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Copied to lastSaveTime only if the save started at this time later reports SAVED.
	 */
	private long saveStartTime;

	LocalBroadcastManager broadcastManager;
	@Nullable private FileDownloaderReceiver downloaderReceiver;
	@Nullable private AudioCacheSaverReceiver saverReceiver;
	@Nullable private AudioCacheLoaderReceiver loaderReceiver;
	@Nullable private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Null rather than empty when nothing is pending, so every removal site drops the set once it
	 * empties and addPendingDownload recreates it.
	 */
	@Nullable private Set<String> pendingDownloads;
	/**
	 * Never left below zero: each lowering site clamps it back to 0.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	AudioCacheMap cache;

	/**
	 * Called after the STATUS_CHANGE broadcast for every status change of the current map.
	 */
	@Nullable private CacheController.StatusListener externalListener;

	/**
	 * Each CacheController method delegates to the current map and falls back to doing nothing,
	 * false, an empty item or an empty path while no map is set, as after onDestroy.
	 */
	@Override public final void setDownloaded(String key, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(key, downloaded);
	}

	@Override public final void setProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override public final void setStatus(String key, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setStatus(key, status);
	}

	@Override public final CacheItem getItem(String key)
	{
		if (cache != null)
			return cache.getItem(key);
		else
			return CacheItem.empty();
	}

	@Override public final boolean hasItem(String key)
	{
		return (cache != null && cache.hasItem(key));
	}

	@Override public final boolean isDownloaded(String key)
	{
		return (cache != null && cache.isDownloaded(key));
	}

	@Override public final String getFilePath(String key)
	{
		return (cache != null ? cache.getFilePath(key) : "");
	}

	/**
	 * Null-safe on both the set and the URI, so callers may pass an extra read straight from an
	 * intent.
	 */
	final boolean isPending(final String fromUri)
	{
		return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
	}

	/**
	 * Switches the current map to another file name; empty names and the name already current are
	 * ignored. With no map yet, the new name simply becomes current. While currentFile is still
	 * empty, the interim map is carried into the new file through setCurrent with copy set.
	 * Otherwise the outgoing map is first registered under its own name and a save is started for
	 * it, so it stays reachable by name and is persisted before the switch.
	 */
	public final void setActiveFile(final String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (fileName.equals(currentFile))
					return;

				if (currentFile == null || currentFile.length() <= 0)
				{
					setCurrent(fileName, true);
					return;
				}

				registerCache(currentFile, cache);
				saveCache(currentFile);
			}
			setCurrent(fileName, false);
		}
	}

	/**
	 * Null or empty names are ignored, and a null map removes the name's entry.
	 */
	public static void registerCache(final String fileName, final AudioCacheMap cache)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (caches == null)
				caches = new ConcurrentHashMap<>();

			if (caches != null)
			{
				if (cache != null)
					caches.put(fileName, cache);
				else
					caches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && caches != null)
		{
			AudioCacheMap cache = caches.get(fileName);

			if (cache != null)
				return cache;
		}
		return null;
	}

	/**
	 * Pairs the given name with the map currently held in cache, whatever file that map was loaded
	 * for; with a null or empty name or no map, nothing starts.
	 */
	private void saveCache(String fileName)
	{
		startSaver(fileName, cache);
	}

	/**
	 * If no map is registered for the name, a fresh empty map (with copy set, the current map)
	 * becomes current, is registered at once and the loader is started. The loaded entries
	 * arrive later through the LOADED broadcast, which calls back here with copy set so the
	 * interim map is merged. A map that is already current is never merged into itself.
	 */
	private void setCurrent(final String fileName, boolean copy)
	{
		AudioCacheMap map = getCache(fileName);

		if (map == null)
		{
			// Without copy, or with nothing to copy, a fresh empty map is used; with copy, the
			// existing map is kept and registered under the new name.
			if (!copy || cache == null)
				cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			registerCache(fileName, cache);
			startLoader(fileName);
		}
		else
		{
			// A registered map may carry listeners cleared by onDestroy or set by an earlier
			// instance, so both are attached again before it becomes current.
			map.deleteListener = deleteListener;
			map.statusListener = statusListener;
			if (copy && cache != null && map != cache)
				map.merge(cache);
			cache = map;
		}

		currentFile = fileName;
	}

	/**
	 * Both times come from System.currentTimeMillis(). lastChangeTime is set by status changes and
	 * loads. lastSaveTime is set only when the saver reports SAVED for the file being saved, to the
	 * time that save started, so a change made while it ran still counts as unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set;
	 * AudioCacheLoaderReceiver folds the result into the current map, deletes the file and flags
	 * it. The stored notfound_ flag stops repeat requests, and the current file is never merged
	 * into itself. This path does not set loadingFile, so startLoader's in-flight check does not
	 * apply to it.
	 */
	public final void mergeCache(final String mergeFileName)
	{
		if (mergeFileName.length() > 0)
		{
			boolean notFound = false;

			// Files that were already merged or missing are remembered as not found
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
				notFound = prefs.getBoolean("notfound_" + mergeFileName, false);

			if (!notFound && !mergeFileName.equals(currentFile))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", mergeFileName);
				intent.putExtra("com.mivorio.dev601399.app628826.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Built once and reused, so content text and progress set for one notification carry into the
	 * next unless overwritten. The channel id must match the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * loadingFile is set before startService, so a second request for the same name made before
	 * the result arrives does nothing.
	 */
	final void startLoader(final String fileName)
	{
		if (fileName != null && fileName.length() > 0)
			if (!fileName.equals(loadingFile))
			{
				final Intent intent = new Intent(this, AudioCacheLoader.class);

				intent.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", fileName);
				loadingFile = fileName;
				startService(intent);
				if (fileName.equals(queuedFile))
					queuedFile = "";
			}
	}

	/**
	 * Starts AudioCacheSaver as a foreground service, which on Android 8.0 and later must call
	 * startForeground shortly after starting. The map is registered under the name first, and
	 * saveStartTime is taken before the save begins.
	 */
	private void startSaver(String fileName, AudioCacheMap audioCache)
	{
		if (fileName != null && fileName.length() > 0)
			if (audioCache != null)
				if (!fileName.equals(savingFile))
				{
					final Intent intent = new Intent(this, AudioCacheSaver.class);

					registerCache(fileName, audioCache);
					intent.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", fileName);
					savingFile = fileName;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
	}

	/**
	 * Turns the map's file deletion outcome into a DELETED broadcast carrying the path and name,
	 * or an ERROR broadcast whose message names the file.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override public final void onFileDeleted(final String path, final String fileName, final boolean success)
		{
			if (success)
				broadcastDeleted(path, fileName);
			else
			{
				final String message = getString(R.string.unable_to_delete_file, fileName);

				broadcastFileError(path, message);
			}
		}
	};

	/**
	 * Writes the flag that mergeCache reads; apply() updates the in-memory preferences at once and
	 * writes to disk in the background, so a later read in this process already sees it.
	 */
	private static void markNotFound(final Context context, final String fileName)
	{
		if (fileName != null && fileName.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Stamping lastChangeTime here is what makes hasUnsavedChanges true, so every status change
	 * leads to a save the next time saveIfChanged runs.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener()
	{
		@Override public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();

			intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev601399.app628826.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev601399.app628826.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Acts only on results whose FILENAME matches savingFile, so a late result for an earlier save
	 * is dropped. All three outcomes clear savingFile and then start any queued load. Only SAVED
	 * advances lastSaveTime, so after a cancel or error the changes still count as unsaved.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String savedFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				if (savedFileName != null && savedFileName.equals(savingFile))
				{
					lastSaveTime = saveStartTime;

					Intent savedIntent = new Intent();

					savedIntent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", savedFileName);
					broadcastManager.sendBroadcast(savedIntent);

					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String cancelledFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				if (cancelledFileName != null && cancelledFileName.equals(savingFile))
				{
					broadcastCancelled(cancelledFileName);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String errorFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				if (errorFileName != null && errorFileName.equals(savingFile))
				{
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0)
					{
						startLoader(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8.0. Low importance, hidden on the lock
		// screen and without badge, lights or vibration keeps the download progress notification
		// quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A map already held is kept unless it is the shared EMPTY instance, so the status
		// listener is not attached to that shared object here.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteListener);
		cache.statusListener = statusListener;

		// Each receiver is registered with LocalBroadcastManager at most once per instance;
		// onDestroy unregisters it and nulls the field.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev601399.app628826.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// The empty string compares unequal to any real file name in the receivers' equals
				// checks.
				savingFile = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are gone but before cache is cleared, because saveIfChanged
		// needs both currentFile and cache; the result of this save is no longer heard by this
		// instance.
		saveIfChanged();

		// The map stays in the static registry, so its listeners are detached to stop it calling
		// into this destroyed service.
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	/**
	 * Returning true asks the system to call onRebind when a client binds again after all have
	 * unbound.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}

	/**
	 * Saves the current map under currentFile; with an empty currentFile, startSaver does nothing.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			startSaver(currentFile, cache);
		}
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to currentFile when
	 * FILENAME is missing or empty, and SAVE_CACHE with ONLY_IF_CHANGED saves only when
	 * lastChangeTime is newer than lastSaveTime. START_NOT_STICKY means the system does not
	 * restart the service after killing it unless start intents are still pending.
	 */
	@Override public int onStartCommand(final Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals("com.mivorio.dev601399.app628826.AudioCache.action.START"))
		{
			// Only starts the service
		}
		else if (action.equals("com.mivorio.dev601399.app628826.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;

			if (!intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
				saveCache(fileName);
		}
		else if (action.equals("com.mivorio.dev601399.app628826.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
				fileName = currentFile;

			startLoader(fileName);
		}
		else if (action.equals("com.mivorio.dev601399.app628826.AudioCache.action.SET_ITEM"))
		{
			// Not handled
		}
		else if (action.equals("com.mivorio.dev601399.app628826.AudioCache.action.DOWNLOAD"))
		{
			// AUTOPLAY_INTENT is sent once the file is available, either at once if already cached
			// or when the download completes.
			String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY_INTENT");

			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.mivorio.dev601399.app628826.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");

			deleteDownload(fromUri);
		}

		return (START_NOT_STICKY);
	}

	/**
	 * Shares the ERROR action with broadcastFileError but sends an empty FILE and no
	 * ERROR_MESSAGE, for failures not tied to one file.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a plain load is applied and after a merge is folded in.
	 */
	final void broadcastLoaded(final String loadedFileName)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", loadedFileName);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String cancelledFileName)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", cancelledFileName);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(final String path, final String error)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.FILE", path);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the source URI and the local path; deleteListener fills the FROM_URI slot with the
	 * path and TO_PATH with the file name it is given.
	 */
	final void broadcastDownloaded(final String fromUri, final String toFileName)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", toFileName);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String toFileName)
	{
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", toFileName);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * AUDIO_CACHE_FILENAME holds the cache file that was current when the download was requested,
	 * so selected tells whether the download belongs to the map now current. Every branch touches
	 * the current map only when selected is true or that map already has the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String file = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.AUDIO_CACHE_FILENAME");
			boolean selected = (file != null && file.equals(currentFile));

			// Also adds the URI to pendingDownloads, so a URI present in the map but not queued
			// through download() in this instance is tracked too; a URI already added is not
			// duplicated.
			if ("com.mivorio.dev601399.app628826.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
					if (selected || cache.hasItem(fromUri))
					{
						final String toFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.TO_PATH");

						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload(fromUri);

						Intent downloadingIntent = new Intent();

						downloadingIntent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", toFileName);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
			}

			if ("com.mivorio.dev601399.app628826.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
					if (selected || cache.hasItem(fromUri))
					{
						final String toFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.TO_PATH");

						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Autoplay fires before the DOWNLOADED broadcast; a cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY_INTENT");

							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Decided before the URI leaves pendingDownloads; checking isPending after
						// the removal would be false, and the counter would never drop for a
						// pending download that is not selected.
						boolean decrement = selected || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toFileName);
						// For example, with two downloads queued the counter is 2: the first
						// completion lowers it to 1, and the second lowers it to 0, which saves
						// the changed map and removes the foreground notification.
						if (decrement)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

				// This can run even after the current map recorded the URI above. The updater gets
				// all original extras plus the file, key and path, and is started only when all of
				// those are non-empty.
				if (!selected)
				{
					final String toFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.TO_PATH");

					// The download belongs to another cache file, so let the updater record it there
					if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && toFileName != null && !toFileName.isEmpty())
					{
						Intent updateIntent = new Intent("com.mivorio.dev601399.app628826.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

						if (intent != null)
							updateIntent.putExtras(intent.getExtras());
						updateIntent.putExtra("com.mivorio.dev601399.app628826.extra.AUDIO_CACHE_FILENAME", file);
						updateIntent.putExtra("com.mivorio.dev601399.app628826.extra.KEY", fromUri);
						updateIntent.putExtra("com.mivorio.dev601399.app628826.extra.PATH", toFileName);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
				return;
			}

			if ("com.mivorio.dev601399.app628826.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
					if (selected || cache.hasItem(fromUri))
					{
						final long bytesCopied = intent.getLongExtra("com.mivorio.dev601399.app628826.extra.PROGRESS_BYTES", 0);
						final long filesize = intent.getLongExtra("com.mivorio.dev601399.app628826.extra.TOTAL_BYTES", 0);
						final String toFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.TO_PATH");
						String filename = "";

						if (toFileName != null)
						{
							filename = toFileName;
							// The displayed name is the part after the last '/', or failing that
							// the last backslash, so /sdcard/cache/a1.mp3 shows as a1.mp3.
							int index = filename.lastIndexOf('/');

							if (index < 0)
								index = filename.lastIndexOf('\\');
							if (index >= 0)
								filename = filename.substring(index + 1);
						}

						// Sizes are cast to int, which holds only below 2,147,483,648 bytes; a
						// missing TOTAL_BYTES gives a maximum of 0.
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int) filesize, (int) bytesCopied, false)
								.build();

						// Uses the same id as startForeground in download, so the progress
						// replaces the content of the foreground notification.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				return;
			}

			// Marks the entry CANCELLED and, for a selected or pending URI, settles the counter as
			// a completion does; no cancellation broadcast is sent for downloads.
			if ("com.mivorio.dev601399.app628826.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
					if (selected || cache.hasItem(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						if (selected || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				return;
			}

			// The downloader's message, when present, is forwarded in an ERROR broadcast without
			// FILE; otherwise broadcastError sends the generic form.
			if ("com.mivorio.dev601399.app628826.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
					if (selected || cache.hasItem(fromUri))
					{
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

						final String message = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE");

						if (message != null && message.length() > 0)
						{
							Intent errorIntent = new Intent();

							errorIntent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev601399.app628826.extra.ERROR_MESSAGE", message);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if (selected || isPending(fromUri))
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				return;
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file present, or
	 * handed to the downloader. Returns false when there is no map, the URI is null or empty, or
	 * NetworkPolicy.isAllowed() returns false. The notification is built before these checks, even
	 * when it goes unused.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, @Nullable final PendingIntent autoplayIntent)
	{
		// A repeat request for a pending URI is a no-op, which keeps activeDownloads from counting
		// one URI twice through this method.
		if (isPending(fromUri))
			return true;

		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			// An entry marked downloaded whose file no longer exists falls through and is
			// downloaded again under the name from generateFileName.
			if (!overwrite)
				if (cache.isDownloaded(fromUri))
				{
					String toFileName = cache.getFilePath(fromUri);
					File file = new File(toFileName);

					if (file.exists())
					{
						cache.setStatus(fromUri, CacheItem.CacheState.READY);

						Intent alreadyInCacheIntent = new Intent();

						alreadyInCacheIntent.setAction("com.mivorio.dev601399.app628826.AudioCache.broadcast.ALREADY_IN_CACHE");
						alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
						alreadyInCacheIntent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
						alreadyInCacheIntent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", toFileName);
						broadcastManager.sendBroadcast(alreadyInCacheIntent);
						if (autoplay && autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
						return true;
					}
				}

			if (NetworkPolicy.isAllowed())
			{
				// Every download handed to the downloader raises the counter and enters foreground
				// with the shared notification id. Each completion, cancel or error for a pending or
				// selected URI lowers it. The counter is clamped at zero, and on reaching zero the
				// cache is saved if changed and the notification removed.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

				// mkdirs creates the folder with any missing parents; its false result for an
				// existing folder is harmless, so it is ignored.
				File folder = new File(cache.getFolder());

				folder.mkdirs();

				// The name is stored in the map before TO_PATH is read back through getFilePath,
				// so the downloader writes where the map expects the file.
				String toFileName = cache.generateFileName(fromUri);

				cache.setFileName(fromUri, toFileName);

				Intent intent = new Intent(this, FileDownloader.class);

				intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev601399.app628826.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev601399.app628826.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.mivorio.dev601399.app628826.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("com.mivorio.dev601399.app628826.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The downloader always gets OVERWRITE false; the overwrite argument only decides
				// whether an existing cached file is reused above.
				intent.putExtra("com.mivorio.dev601399.app628826.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev601399.app628826.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Downloads without overwrite or autoplay.
	 */
	public final boolean downloadFile(final String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	private void addPendingDownload(final String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled; the downloader's CANCELLED broadcast then
	 * updates the status and the counter through FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri)
	{
		if (cache != null)
			if (fromUri != null && fromUri.length() > 0)
			{
				CacheItem.CacheState status = cache.getStatus(fromUri);

				if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.dev601399.app628826.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

					intent.putExtra("com.mivorio.dev601399.app628826.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev601399.app628826.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev601399.app628826.extra.AUDIO_CACHE_FILENAME", currentFile);
					startService(intent);
				}
			}
	}

	/**
	 * Returns false with no map, a null or empty URI, a disallowed NetworkPolicy or an entry not
	 * marked downloaded; otherwise true, even when the path is empty and nothing changes. The
	 * deletion itself finishes later in FileDeleteTask, whose callback reports DELETED or ERROR.
	 */
	public final boolean deleteDownload(final String fromUri)
	{
		if (cache != null)
			if (fromUri != null && fromUri.length() > 0)
				if (NetworkPolicy.isAllowed())
					if (cache.isDownloaded(fromUri))
					{
						final String path = cache.getFilePath(fromUri);

						if (path != null && path.length() > 0)
						{
							File file = new File(path);

							if (file.exists())
							{
								// The callback updates this map, even after a file switch or onDestroy.
								final AudioCacheMap map = cache;
								new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override public final void onDeleteFinished(final boolean deleted)
									{
										if (deleted)
										{
											map.setDownloaded(fromUri, false);
											map.setStatus(fromUri, CacheItem.CacheState.READY);
											broadcastDeleted(fromUri, path);
										}
										else
										{
											final String message = getString(R.string.unable_to_delete_file, path);

											broadcastFileError(fromUri, message);
										}
									}
								}).execute(path);
								return true;
							}
							else
							{
								// A file already gone is treated as deleted at once, without a
								// DELETED broadcast.
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
							}
						}
						return true;
					}
		return false;
	}

	/**
	 * MERGE_AND_DELETE separates merges from plain loads. A plain load is applied only if its name
	 * is still currentFile, so a load for a file switched away from is dropped and loadingFile
	 * stays set.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String loadedFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				if (loadedFileName != null && loadedFileName.length() > 0)
					if (!intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.MERGE_AND_DELETE", false))
					{
						if (loadedFileName.equals(currentFile))
						{
							// setCurrent with copy set merges the current map into whatever map is
							// now registered under the name, unless both are the same object.
							setCurrent(loadedFileName, true);
							if (loadedFileName.equals(queuedFile))
								queuedFile = "";
							// Marks the merged result as unsaved, so the next saveIfChanged writes
							// it back.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFileName);
							loadingFile = "";
						}
					}
					else
					{
						boolean merged = false;

						if (loadedFileName != null && loadedFileName.length() > 0 && !loadedFileName.equals(currentFile))
						{
							// The merged file's map absorbs the current map and becomes current
							// under currentFile. Its own name is unregistered, its stream file in
							// the app's files directory is deleted, and the name is flagged so
							// mergeCache will not request it again.
							AudioCacheMap map = getCache(loadedFileName);

							if (map != null)
							{
								map.deleteListener = deleteListener;
								map.statusListener = statusListener;
								if (map != cache && cache != null)
									map.merge(cache);
								cache = map;
								registerCache(currentFile, cache);
								File file = getFileStreamPath(loadedFileName);
								final String path = file.getAbsolutePath();

								if (file.exists())
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override public final void onDeleteFinished(final boolean deleted)
										{
											// Result of removing the merged file is not needed
										}
									}).execute(path);
								markNotFound(AudioCacheService.this, loadedFileName);
								if (loadedFileName != null && loadedFileName.length() > 0 && caches != null)
									caches.remove(loadedFileName);
								merged = true;
							}
						}
						// Nothing is broadcast when the name had no registered map or was the
						// current file.
						if (merged)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFileName);
						}
					}
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String cancelledFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				if (cancelledFileName != null && cancelledFileName.equals(loadingFile))
				{
					broadcastCancelled(cancelledFileName);
					loadingFile = "";
				}
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String notFoundFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				// A missing merge source is flagged so it is not requested again; a missing plain
				// load is reported through broadcastError.
				if (!intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.MERGE_AND_DELETE", false))
				{
					if (notFoundFileName != null && notFoundFileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
				else
					markNotFound(AudioCacheService.this, notFoundFileName);
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String errorFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");

				// Errors for merge loads are dropped without flagging, so mergeCache may request
				// the file again later.
				if (!intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.MERGE_AND_DELETE", false))
				{
					if (errorFileName != null && errorFileName.equals(loadingFile))
					{
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results for downloads recorded into another file's map by AudioCacheUpdater. The
	 * counter is lowered here only for a URI still pending, which happens when
	 * FileDownloaderReceiver skipped it because it was not selected and the current map lacked the
	 * URI; this keeps one completion from being counted twice.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.KEY");

				if (fromUri != null && fromUri.length() > 0)
				{
					final String toFileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.PATH");

					// Autoplay and the DOWNLOADED broadcast happen whether or not the URI is
					// pending.
					if (intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev601399.app628826.extra.AUTOPLAY_INTENT");

						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(fromUri, toFileName);
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(fromUri, toFileName);
				}
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Cancel and error only settle the counter for a still-pending URI; nothing is
				// broadcast.
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.KEY");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.KEY");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
