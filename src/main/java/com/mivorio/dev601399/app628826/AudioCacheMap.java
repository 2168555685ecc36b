/*
 * Keeps one CacheItem per track url in a ConcurrentHashMap and works out where each download lives
 * on disk. Every setter goes through obtain, so setting any field for an unknown url creates its
 * entry. The getters only read, and for a url with no entry they give neutral answers: NONE,
 * false, null or an empty path. Only setStatus notifies statusListener, and only on a real change.
 * This class stores deleteListener but never calls it.
 */
package com.mivorio.dev601399.app628826;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by track url. The screens' sync task, the service and the
 * saver use it from different threads, hence the concurrent map.
 */
public class AudioCacheMap
{
	/** Stands for "no map"; AudioCacheService replaces it on creation. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	CacheController.StatusListener statusListener;
	DeleteListener deleteListener;

	interface DeleteListener
	{
		void onFileDeleted(String path, String fileName, boolean success);
	}

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * The setters rely on this, so setting a field never fails for an unknown url; it adds an
	 * entry instead, which hasItem then reports.
	 */
	private CacheItem obtain(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	void setDownloaded(String uri, boolean downloaded)
	{
		obtain(uri).downloaded = downloaded;
	}

	void setProgress(String uri, int progress)
	{
		obtain(uri).progress = progress;
	}

	/**
	 * A change of state is passed to statusListener.
	 */
	void setStatus(String uri, CacheItem.CacheState status)
	{
		CacheItem item = obtain(uri);

		// Calls with the current state are dropped, so the listener hears each transition once.
		if (item.state != status)
		{
			item.state = status;
			if (statusListener != null)
				statusListener.onStatusChanged(uri, status);
		}
	}

	CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);

		return (item != null ? item.state : CacheItem.CacheState.NONE);
	}

	/**
	 * Null for an unknown url.
	 */
	CacheItem getItem(String uri)
	{
		return items.get(uri);
	}

	boolean hasItem(String uri)
	{
		return items.containsKey(uri);
	}

	boolean isDownloaded(String uri)
	{
		CacheItem item = items.get(uri);

		return (item != null && item.downloaded);
	}

	/**
	 * The path of the entry's file in the cache folder; an empty string without a file name.
	 */
	String getFilePath(String uri)
	{
		CacheItem item = items.get(uri);

		// A null or empty name gives "" rather than the bare folder path, so callers can test for
		// length 0.
		if (item == null || item.localFileName == null || item.localFileName.length() == 0)
			return "";
		return new File(getFolder(), item.localFileName).getPath();
	}

	/**
	 * The other map's entries are taken over, replacing entries for the same url.
	 */
	void merge(AudioCacheMap other)
	{
		// putAll stores the same CacheItem references, so afterwards both maps share those
		// objects, and field changes through either map show in the other.
		items.putAll(other.items);
	}

	/**
	 * "audio" in java.io.tmpdir, which Android sets to the app's cache directory.
	 */
	String getFolder()
	{
		// Computed on every call; nothing in this class creates the folder.
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * The same url always gives the same name: the url's hash and its file name.
	 */
	String generateFileName(String uri)
	{
		// The hex hash of the whole url keeps apart two urls whose guessed file names are equal,
		// although different urls can still share a hash.
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	void setFileName(String uri, String name)
	{
		obtain(uri).localFileName = name;
	}
}
