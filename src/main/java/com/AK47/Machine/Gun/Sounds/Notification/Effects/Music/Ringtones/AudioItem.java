package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its url is an asset path for a bundled track, or an http(s) address
 * for a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /**
     * Track type of a live stream in the track type arrays; any other type is a file.
     */
    static final String TYPE_STREAM = "stream";

    /**
     * Every call to empty() returns this one shared instance.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    String url;
    String title;
    String description;
    String type;
    String album;
    String artist;
    String year;
    final StreamInfo streamInfo = new StreamInfo();

    /**
     * What is known of the track as a stream.
     */
    final class StreamInfo
    {
        boolean isLive() {
            return TYPE_STREAM.equals(type);
        }
    } // class AudioItem.StreamInfo

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null first argument is never the same track. Otherwise the result is that of equals.
        return a != null && a.equals(b);
    }

    static String normalizeUrl(String url) {
        return (url == null ? "" : url.trim());
    }

    /**
     * A remote track has an http or https address; everything else is bundled with the app.
     */
    boolean isDownloadable() {
        String lower = normalizeUrl(url).toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * True for a bundled asset, which is read through the asset manager.
     */
    boolean isCacheable() {
        // A null, empty or blank url is neither downloadable nor cacheable.
        return !isDownloadable() && normalizeUrl(url).length() > 0;
    }

    /**
     * A live stream has no title of its own to show, so its address is shown with it.
     */
    boolean shouldShowUrl() {
        return streamInfo.isLive();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Description, album, artist and year are ignored, so items that differ only in those are
        // equal.
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(type, item.type);
    }

    @Override
    public int hashCode() {
        // Built from url alone, which is one of the fields equals compares.
        return (url == null ? 0 : url.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match createFromParcel: the four constructor fields, then album, artist and
     * year. streamInfo reads type, so it needs no entry.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
} // class AudioItem
