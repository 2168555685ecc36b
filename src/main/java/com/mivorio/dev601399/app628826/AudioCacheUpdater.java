/*
 * Marks one url as downloaded in a named cache file. onHandleIntent picks a map, records the
 * downloaded file's name, sets downloaded and the DOWNLOADED state, then writes the whole map back
 * with AudioCacheSaver.write. A registered map is changed in place, so the holder of that map sees
 * the update, and its statusListener, if set, hears of the state change.
 */
package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME that is not the
 * service's current one, saves that file and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so each start goes foreground.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.KEY");
		final String path = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.PATH");
		String result;

		try
		{
			// The registered map if there is one, else the file, else a new map
			AudioCacheMap map = AudioCacheService.getCache(fileName);

			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, fileName);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error here: the first finished download for a file
					// name starts it with a new map. Other read or parse failures still end in
					// ERROR.
					map = new AudioCacheMap(null);
				}
			}
			// Only the last path segment is kept, because getFilePath rebuilds the full path under
			// getFolder; a download outside that folder would not be found again.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// The status comes last, so a statusListener sees the item with its file name and
			// downloaded flag already set.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, fileName, map);
			result = "SAVED";
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}

		// The request's extras (AUTOPLAY, AUTOPLAY_INTENT, KEY, PATH) go back with the result
		Intent broadcast = new Intent("com.mivorio.dev601399.app628826.AudioCacheUpdater.broadcast." + result);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
