/*
 * When track details arrive, fills the owner's track-info fields from the item and the result,
 * then clears the pending task and shows dialog 2. A null result leaves artist, album and year
 * blank.
 */
package com.mivorio.dev601399.app628826;

final class TrackInfoCallback implements InfoCallback {
	
	final Audio358384 owner;
	final AudioItem item;
	
	TrackInfoCallback(final Audio358384 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfoDialogFields();

		owner.trackInfoTitle = item.title;

		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.clearTrackInfoTask();
		owner.showDialog(2);
	}

}
