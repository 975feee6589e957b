/*
 * Fourteen states for playlist jobs, covering load, expand and save with their success, failure
 * and cancelled outcomes.
 */
package com.lanrivel;

/**
 * State of a playlist manager's last job. Stored by name() in the manager's prefs (key STATUS) and
 * sent as com.lanrivel.PlaylistManager.extra.STATUS, so the constant names must not change.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
