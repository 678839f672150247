package com.mivorio.dev127586.app330167;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file or stream at a URI, or a file in the app's assets (its URI then
 * is the path inside the playlist's folder). Screens pass it in intents and keep it in their saved
 * state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {

    /** What the URI names; the track types array of a screen names it in lower case. */
    public enum Type {
        FILE, ASSET, STREAM, LIVE_STREAM;

        public boolean isStream() {
            return this == STREAM || this == LIVE_STREAM;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track: no URI, so it is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.FILE);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A web URI, so sharing the track shares it. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The cache can download it (live streams are left out by the callers). */
    public boolean isDownloadable() {
        return !isAsset() && isRemote();
    }

    /** The same track: same type and same non-empty URI. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri) && type == other.type;
    }

    /** As isSameAs, for items that may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
