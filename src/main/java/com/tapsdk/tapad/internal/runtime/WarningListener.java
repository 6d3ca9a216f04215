package com.tapsdk.tapad.internal.runtime;

/**
 * Receives a player id with a code and message for a recoverable problem, such as a retry.
 */
public interface WarningListener {
    void onWarning(int playerId, int code, String message);
}
