package com.mivorio.dev601399.app628826;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio358384 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Audio358384 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoDialogFields();
		// Here the task is cleared before the fields are set, while TrackInfoCallback clears
		// it after updating.
		owner.clearTrackInfoTask();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
