package com.amazonaws.ivs.broadcast;

/**
 * Quality statistics of one layer of a published video stream.
 */
public class LocalVideoStats {
    public final QualityStats.NetworkQuality networkQuality;
    public final long packetsSent;
    public final long bytesSent;

    /**
     * One instance describes one layer; fields are final, so it is a fixed snapshot.
     */
    LocalVideoStats(QualityStats.NetworkQuality networkQuality, long packetsSent, long bytesSent) {
        this.networkQuality = networkQuality;
        this.packetsSent = packetsSent;
        this.bytesSent = bytesSent;
    }
}
