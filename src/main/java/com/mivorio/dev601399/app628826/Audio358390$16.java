package com.mivorio.dev601399.app628826;

/**
 * Receives metadata results for the track captured at creation.
 */
final class Audio358390$16 implements MetadataFetchTask.ResultListener
{
	final Audio358390 this$0;
	final AudioItem val$currentTrack;
	
	Audio358390$16(Audio358390 activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		this.val$currentTrack = audioitem;
	}
	
	@Override
	public final void onResult(TrackResult trackresult)
	{
		this$0.showTrackInfo(val$currentTrack, trackresult);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 store the string in lastBadHtml; every other code is ignored.
		switch(i)
		{
		default:
			break;
		case -3: 
		case -1: 
			this$0.lastBadHtml = s;
			break;
		}
	}
}
