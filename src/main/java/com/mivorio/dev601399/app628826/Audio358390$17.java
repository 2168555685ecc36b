package com.mivorio.dev601399.app628826;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio358390$17 implements InfoCallback
{
	final Audio358390 this$0;
	final AudioItem val$currentTrack;

	Audio358390$17(Audio358390 activity, AudioItem audioitem)
	{
		this.this$0 = activity;
		this.val$currentTrack = audioitem;
	}

	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialogFields();
		this$0.trackInfoTitle = val$currentTrack.title;
		// A null result clears artist, album and year so values from an earlier track are not
		// shown.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$currentTrack.description;
		this$0.checkTrackInfoDialogContent();
		this$0.showingTrackInfo = true;
		this$0.clearTrackInfoTask();
		// Shown last so the dialog reads the fields and showingTrackInfo already set.
		this$0.showDialog(2);
	}
}
