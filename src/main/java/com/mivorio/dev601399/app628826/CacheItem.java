/*
 * Holds one cache entry's url, state, downloaded flag, cached file name and progress; code in this
 * package sets the fields directly.
 */
package com.mivorio.dev601399.app628826;

/**
 * One entry of the download cache.
 */
public class CacheItem
{
	/**
	 * The states cover both download steps and playback ones: PLAYING, STREAMING, PAUSED and
	 * STOPPED.
	 */
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	/** The track url: the entry's key, handed to getFilePath. */
	public String uri;
	public CacheState state = CacheState.NONE;
	/** The file is in the cache folder. */
	public boolean downloaded;
	/** Name of the cached file in the cache folder; null until a download was queued. */
	String localFileName;
	int progress;

	CacheItem(String uri)
	{
		this.uri = uri;
	}

	/**
	 * An entry with no url, state NONE and nothing downloaded.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}
}
