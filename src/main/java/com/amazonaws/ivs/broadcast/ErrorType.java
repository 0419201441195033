package com.amazonaws.ivs.broadcast;

/**
 * The kind of failure a {@link BroadcastException} reports.
 */
public enum ErrorType {
    ERROR,
    ERROR_INVALID_PARAMETER,
    /**
     * BroadcastConfiguration raises this when locked video settings are changed.
     */
    ERROR_INVALID_STATE,
    ERROR_NOT_AVAILABLE,
    ERROR_WRONG_THREAD
}
