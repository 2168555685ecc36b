package com.mivorio.dev601399.app628826;

final class TrackInfoCallback implements InfoCallback {
    final Audio358388 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio358388 orig, final AudioItem item) {
        this.owner = orig;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoDialogFields();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.checkTrackInfoDialogContent();
        this.owner.showingTrackInfo = true;
        this.owner.clearTrackInfoTask();
        this.owner.showDialog(2);
    }
}
