/*
 * A read-only snapshot: only package code can build it, and callers read its final fields.
 */
package com.amazonaws.ivs.broadcast;

/**
 * Quality statistics of a published audio stream.
 */
public class LocalAudioStats {
    /**
     * Graded from EXCELLENT down to DOWN.
     */
    public final QualityStats.NetworkQuality networkQuality;
    public final long packetsSent;
    public final long bytesSent;

    LocalAudioStats(QualityStats.NetworkQuality networkQuality, long packetsSent, long bytesSent) {
        this.networkQuality = networkQuality;
        this.packetsSent = packetsSent;
        this.bytesSent = bytesSent;
    }
}
