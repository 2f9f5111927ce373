package com.evdatro.kpopringtoneoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the word in the screen's track_types array (see
 * Type.fromWord); the uri is an asset path relative to the playlist folder, or a URL.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track a playlist holds. */
    public enum Type {
        /** A file bundled under the app's assets. */
        ASSET,
        /** A file on a server: played by URL and downloadable into the audio cache. */
        REMOTE,
        /** A live (SHOUTcast) stream: played by URL, never cached. */
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "remote" or "stream"; anything else is taken as an asset. */
        public static Type fromWord(String word) {
            if ("remote".equalsIgnoreCase(word)) {
                return REMOTE;
            }
            if ("stream".equalsIgnoreCase(word)) {
                return STREAM;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type == null ? Type.ASSET : type;
    }

    /** One shared value with no track, compared by reference. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Played from a URL: a remote file or a live stream. */
    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.STREAM;
    }

    /** Only remote files can be downloaded into the audio cache. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** The same track: the same kind at the same uri. */
    public boolean matches(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.uri == null) {
            return false;
        }
        return a.uri.equals(b.uri) && a.type == b.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
