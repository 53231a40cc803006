package com.mivorio.dev842139.app997318;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/** One track of a {@link Playlist}: an asset (relative to the playlist's folder), a file, a URL or a live stream. */
public final class AudioItem implements Parcelable {

    /** The track types named by a page's track_types array; a PLAYLIST entry is expanded into its tracks. */
    public enum Type {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            try {
                return name == null ? URL : valueOf(name.trim().toUpperCase(java.util.Locale.US));
            } catch (IllegalArgumentException e) {
                return URL;
            }
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type == null ? Type.URL : type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.URL);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isWebLink() {
        return URLUtil.isNetworkUrl(url);
    }

    /** A remote file that the cache can download (callers leave out live streams). */
    public boolean isDownloadable() {
        return type == Type.URL && isWebLink();
    }

    /** Whether both stand for the same track: same url and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && Equality.equal(url, other.url);
    }

    /** Null-safe {@link #matches}. */
    public static boolean same(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{url, title, description, album, artist, year, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] v = in.createStringArray();
            AudioItem item = new AudioItem(v[0], v[1], v[2], Type.valueOf(v[6]));
            item.album = v[3];
            item.artist = v[4];
            item.year = v[5];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
