/*
 * Callback contract for tag lookups: the single method receives a TrackInfo or null.
 */
package com.lanrivel;

/**
 * Receives the tags of a file or asset on the main thread; {@code info} is null when none could be read.
 */
interface MetadataListener {

    void onTrackInfo(TrackInfo info);
}
