/*
 * Holds one playlist entry's text fields and track type and carries them across Parcels. The type
 * decides whether the uri is a stream or an asset name, and matches compares only uri, title and
 * type.
 */
package com.lanrivel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track or station of a Playlist. Created by Playlist.PlaylistExpander and Playlist.PlaylistLoader.
 */
public class AudioItem implements Parcelable
{
    /** The parsed token of a track_types array entry. */
    public enum TrackType
    {
        LIVE, ASSET, REMOTE;

        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    /** Stream or file URL; for assets the file name relative to Playlist.folder. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem()
    {
    }

    private AudioItem(Parcel in)
    {
        // Fields are read in the order writeToParcel writes them; changing one order without the
        // other shifts every field.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type was written as a null string and comes back null; any other name must be a
        // TrackType constant.
        type = (typeName == null) ? null : TrackType.valueOf(typeName);
    }

    public static AudioItem empty()
    {
        return new AudioItem();
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls are the same, but a null and an item are not. Example: items with the same
        // uri, title and type but different artists are the same.
        return a == b || (a != null && a.matches(b));
    }

    public boolean hasUri()
    {
        // Assets are excluded because their uri is a file name under the playlist folder, not a
        // playable address.
        return !TextUtils.isEmpty(uri) && type != TrackType.ASSET;
    }

    public boolean isDownloadable()
    {
        return type == TrackType.REMOTE && !TextUtils.isEmpty(uri);
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean matches(AudioItem other)
    {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString((type == null) ? null : type.name());
    }
}
