package com.lanrivel;

/**
 * Marks the audio cache service as the screens hold it; nothing calls through it.
 */
public interface AudioCacheControl {
}
