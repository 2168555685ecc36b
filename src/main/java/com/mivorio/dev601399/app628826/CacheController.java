/*
 * Describes the download cache as entries keyed by track url. Each entry has a downloaded flag, a
 * progress value, a state and a cached file path, and a listener can follow its state changes.
 */
package com.mivorio.dev601399.app628826;

/**
 * The cache entries of the download cache, keyed by track url. AudioCacheService implements it.
 */
public interface CacheController
{
	void setDownloaded(String key, boolean downloaded);

	/**
	 * Stores the entry's progress (the play position the screens reset with 0).
	 */
	void setProgress(String key, int progress);

	void setStatus(String key, CacheItem.CacheState status);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isDownloaded(String key);

	/**
	 * The cached file of the entry; an empty string when it has none.
	 */
	String getFilePath(String key);

	/**
	 * Told of every change of an entry's state.
	 */
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
