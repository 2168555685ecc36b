/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent takes the FILENAME
 * extra, read parses that private file into a new AudioCacheMap, and the map goes to
 * AudioCacheService.registerCache before the outcome is broadcast locally. The result word chosen
 * in the catch blocks becomes the last part of the broadcast action, so receivers filter on the
 * LOADED, FILE_NOT_FOUND or ERROR action. AudioCacheUpdater also calls read directly, so read must
 * stay static and use no service state.
 */
package com.mivorio.dev601399.app628826;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Loads a cache map file from the app's files, registers the map with AudioCacheService under the
 * file name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra("com.mivorio.dev601399.app628826.extra.FILENAME");
		String result;

		try
		{
			// registerCache is reached only when read returns, so on any failure nothing is
			// registered.
			AudioCacheService.registerCache(fileName, read(this, fileName));
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// Caught ahead of IOException, its superclass, so a missing file is reported apart
			// from a read or parse failure.
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | JSONException e)
		{
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.mivorio.dev601399.app628826.AudioCacheLoader.broadcast." + result);

		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev601399.app628826.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed through, false when absent; what to do with the loaded
		// map is left to the receiver.
		broadcast.putExtra("com.mivorio.dev601399.app628826.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivorio.dev601399.app628826.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Reads the JSON object AudioCacheSaver.write writes: one object per url with state,
	 * downloaded, file and progress.
	 */
	static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream in = context.openFileInput(fileName);

		try
		{
			byte[] buffer = new byte[8192];

			// Copies 8 KB at a time until read returns -1 at end of file.
			for (int count; (count = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, count);
		}
		finally
		{
			in.close();
		}

		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		// Built with no DeleteListener, and statusListener stays unset, so loading fires no
		// callbacks.
		AudioCacheMap map = new AudioCacheMap(null);

		for (Iterator<String> keys = json.keys(); keys.hasNext(); )
		{
			String uri = keys.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = new CacheItem(uri);

			// valueOf needs exactly the enum name that write stored with name().
			item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
			item.downloaded = entry.getBoolean("downloaded");
			// write drops the "file" key when localFileName is null, because JSONObject.put with a
			// null value removes the key, so optString falls back to null here.
			item.localFileName = entry.optString("file", null);
			item.progress = entry.getInt("progress");
			map.items.put(uri, item);
		}
		return map;
	}
}
