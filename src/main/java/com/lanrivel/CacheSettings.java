/*
 * Fixed cache switches: both methods always return true, so every caller that checks them takes
 * its enabled branch.
 */
package com.lanrivel;

/**
 * The cache switches. No setting or key exists for them, so both are on.
 */
public final class CacheSettings {

    /**
     * The master switch: downloads and deletions of cached files run only while it is on.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Whether the screens' cache sync enqueues items left QUEUED again.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
