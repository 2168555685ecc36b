/*
 * Holds one playlist entry's display text, url and Source, and moves between components as a
 * Parcelable. The Source decides what a track allows: only FILE can be downloaded, everything but
 * ASSET is shared with its url, and isLiveStream marks STREAM. A track's identity is its url plus
 * its title, compared null-safely by isSameTrack; the static overload also accepts a null first
 * argument.
 */
package com.mivorio.dev601399.app628826;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track; the lower-case names are the track-type strings of the resource arrays.
     */
    public enum Source {
        /** File under src/main/assets, relative to the playlist's folder. */
        ASSET,
        /** Remote file by http url. */
        FILE,
        /** Live stream by http url. */
        STREAM;

        /**
         * Live streams are never cached; their metadata comes from a status page.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Track url, or the asset path relative to the playlist folder; the cache key. */
    public String url;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /**
     * A placeholder that matches no track.
     */
    public static AudioItem empty() {
        // Its null url makes isSameTrack false in both directions, even against another empty().
        return new AudioItem(null, null, null, Source.FILE);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Remote files may be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /**
     * Remote tracks have a url worth adding to the share text.
     */
    public boolean shouldShareUri() {
        return source != Source.ASSET;
    }

    /**
     * Same url and title; false for null and for empty().
     */
    public boolean isSameTrack(AudioItem other) {
        // Example: two items with url x and null titles match; with url x and the titles "A" and
        // "a" they do not, because equals is case-sensitive.
        return other != null && url != null && url.equals(other.url)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        // The Source is written as its name; CREATOR must read the fields back in exactly this
        // order.
        dest.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Arguments are evaluated left to right, so the url is read before the Source name,
            // matching the write order. artist, album and year are not constructor parameters, so
            // they are set afterwards.
            AudioItem item = new AudioItem(title, description, in.readString(), Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
