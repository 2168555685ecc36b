package com.mivorio.dev601399.app628826;

/**
 * Forwards metadata task results for one item to its owner.
 */
final class MetadataListener implements MetadataFetchTask.ResultListener {
    final Audio358388 owner;
    final AudioItem item;

    MetadataListener(final Audio358388 orig, final AudioItem item) {
        this.owner = orig;
        this.item = item;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.owner.lastBadHtml = s;
                break;
            }
        }
    }

    @Override
    public final void onResult(final TrackResult trackResult) {
        this.owner.showTrackInfoDialog(this.item, trackResult);
    }
}
