/*
 * Describes one playable track: where it comes from (its Type and uri) plus display metadata such
 * as title, artist and album. Screens and the playback service pass it between components as a
 * Parcelable. Two items count as the same source when their type and uri agree, whatever their
 * titles say. The shared empty() instance marks "no track" and never matches another item.
 */
package com.gallabex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset in the playlist's folder, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the playlist's types array names it. */
    public enum Type {
        /**
         * The constant names are what writeToParcel stores and createFromParcel reads back with
         * valueOf, so renaming one changes what a parcel holds.
         */
        ASSET, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Reads a types-array entry; an unknown or empty one is a file at a URL. */
        public static Type fromName(String name) {
            // The comparison ignores case, so "stream" and "Stream" both give STREAM; a null name
            // equals no constant and falls through to URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return URL;
        }
    }

    /**
     * One shared instance, so matches can spot it by reference instead of by its empty fields.
     */
    private static final AudioItem EMPTY = new AudioItem(Type.URL, "", "", "");

    public Type type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** Stands in for "no track", so that no row matches it as current. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebLink() {
        // Streams count as web links too, so this is wider than isDownloadable, which takes only
        // URL items.
        return type != Type.ASSET && !TextUtils.isEmpty(uri);
    }

    /** A file at a URL can be kept in the audio cache; assets and live streams cannot. */
    public boolean isDownloadable() {
        return type == Type.URL && !TextUtils.isEmpty(uri);
    }

    /** True when both name the same source; never against {@link #empty()}. */
    public boolean matches(AudioItem other) {
        // Titles and other metadata play no part, so the same address under two titles still
        // matches.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri);
    }

    /** Null-safe {@link #matches(AudioItem)}. */
    public static boolean same(AudioItem a, AudioItem b) {
        // The identity check comes first, so two nulls, or one reference compared with itself,
        // count as the same without calling matches.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes is the order createFromParcel reads them back in; the two must
        // change together.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The four constructor arguments are read in the order writeToParcel wrote type, uri,
            // title and description.
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
