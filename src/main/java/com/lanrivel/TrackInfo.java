/*
 * Holds the artist, album and year from MediaMetadataRetriever, turned into strings that are never
 * null.
 */
package com.lanrivel;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a file or asset; a missing tag is "".
 */
class TrackInfo {

    final String artist;
    final String album;
    final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(final MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing key, which each line maps to "".
        String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        artist = value != null ? value : "";
        value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        album = value != null ? value : "";
        value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        year = value != null ? value : "";
    }
}
