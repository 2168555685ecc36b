/*
 * Writes one registered cache map as JSON to the app's private files. onHandleIntent looks the map
 * up with AudioCacheService.getCache and hands it to write, then broadcasts the result as the last
 * part of the action. write is static and AudioCacheUpdater uses it too. Its format is what
 * AudioCacheLoader.read expects: a top-level object keyed by url. foregroundNotification is shared
 * with AudioCacheUpdater, so both services post under the same notification id.
 */
package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so each start goes foreground.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A service started with startForegroundService must call startForeground promptly, so it
		// runs here on each start, before the intent is queued for the worker thread.
		startForeground(R.id.audio_download_notification, foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");
		String result;

		try
		{
			write(this, fileName, AudioCacheService.getCache(fileName));
			result = "SAVED";
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.mivorio.dev601399.app628826.AudioCacheSaver.broadcast." + result);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * The notification of the cache services, on the channel AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_downloading))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();

		// items is a ConcurrentHashMap, so iterating while other threads change it does not throw;
		// the file gets whichever entries the iteration sees.
		for (CacheItem item : map.items.values())
		{
			JSONObject entry = new JSONObject();

			entry.put("state", item.state.name());
			entry.put("downloaded", item.downloaded);
			// A null localFileName removes the key instead of storing a value, and read turns the
			// missing key back into null.
			entry.put("file", item.localFileName);
			entry.put("progress", item.progress);
			json.put(item.uri, entry);
		}

		// The JSON is built before the file is opened, so a JSONException leaves the old file
		// untouched; MODE_PRIVATE then replaces the file's contents.
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);

		try
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
	}
}
