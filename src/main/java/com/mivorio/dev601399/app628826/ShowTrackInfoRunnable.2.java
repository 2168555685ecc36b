package com.mivorio.dev601399.app628826;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio358388 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio358388 orig, final AudioItem item) {
        this.owner = orig;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoDialogFields();
        this.owner.clearTrackInfoTask();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.checkTrackInfoDialogContent();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
