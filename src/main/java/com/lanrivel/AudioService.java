package com.lanrivel;

/**
 * Start of the player service: only what the playlist managers and Playlist need. The full
 * service comes with its own issue.
 */
public class AudioService
{
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    /** Called on a playlist manager's worker thread after a saved list was read fresh. */
    public static void onPlaylistLoaded(Playlist playlist)
    {
    }

    /** Called on a playlist manager's worker thread after an expansion. */
    public static void onPlaylistExpanded(Playlist playlist)
    {
    }
}
