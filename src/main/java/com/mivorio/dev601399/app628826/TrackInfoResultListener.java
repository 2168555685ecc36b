package com.mivorio.dev601399.app628826;

final class TrackInfoResultListener implements MetadataFetchTask.ResultListener {
	
	final Audio358384 owner;
	final AudioItem item;
	
	TrackInfoResultListener(final Audio358384 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// Only codes -3 and -1 store the stream url on the owner; all other codes are dropped.
		switch (errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = streamUrl;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onResult(final TrackResult result) {
		owner.showTrackInfo(item, result);
	}

}
