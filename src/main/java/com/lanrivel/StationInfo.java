/*
 * Holds one parsed status line as plain ints and a title. StreamInfoTask builds it from its seven
 * comma-separated fields, and the shared empty instance stands for a failed fetch.
 */
package com.lanrivel;

/**
 * A stream server's status, as its /7.html page gives it.
 */
class StationInfo {

    /**
     * Every count and the bitrate are 0 and the title is "". A real reply can carry the same
     * values, so only the reference tells the two apart.
     */
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String description;

    StationInfo(final int online, final int currentListeners, final int uniqueListeners,
                final int peakListeners, final int maxListeners, final int bitrate,
                final String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /** The current song title; "" when the server gives none. */
    String getDescription() {
        return description;
    }

    /** The one instance that stands for "no station info"; callers compare with ==. */
    static StationInfo empty() {
        return EMPTY;
    }
}
