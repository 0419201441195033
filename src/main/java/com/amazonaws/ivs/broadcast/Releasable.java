package com.amazonaws.ivs.broadcast;

/**
 * An object holding native resources that must be freed with {@link #release()}.
 */
public interface Releasable {
    /**
     * Each implementer frees its native resources here.
     */
    void release();
}
