package com.mivorio.dev601399.app628826;

/**
 * Shows the track info dialog with only the title and description of the captured track. The
 * looked-up fields are cleared so nothing from an earlier track appears.
 */
final class Audio358390$18
	implements Runnable
{

	final Audio358390 this$0;
	final AudioItem val$currentTrack;

	Audio358390$18(Audio358390 audio358390, AudioItem audioitem)
	{
		this$0 = audio358390;
		val$currentTrack = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialogFields();
		this$0.clearTrackInfoTask();
		this$0.trackInfoTitle = val$currentTrack.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;
		this$0.checkTrackInfoDialogContent();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
