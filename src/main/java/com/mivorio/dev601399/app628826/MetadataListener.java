/*
 * Receives the result of a metadata fetch for one audio item. On success it opens the owner's
 * track info dialog, and for two error codes it records the stream url on the owner.
 */
package com.mivorio.dev601399.app628826;

final class MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio358388 owner;
    final AudioItem item;

    MetadataListener(final Audio358388 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String streamUrl, final int errorCode) {
        // Only codes -3 and -1 keep the stream url in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = streamUrl;
                break;
            }
        }
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        this.owner.showTrackInfoDialog(this.item, trackResult);
    }
}
