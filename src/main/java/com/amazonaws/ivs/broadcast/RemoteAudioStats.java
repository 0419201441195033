/*
 * Immutable snapshot of receive-side statistics for a remote audio stream. It pairs a network
 * quality rating with packet, byte, jitter buffer, concealment and retransmission counters, the
 * audio level and a mime string. Instances are built only through the package-private constructor,
 * which copies each argument into the public final field of the same name.
 */
package com.amazonaws.ivs.broadcast;

public class RemoteAudioStats {

    public final QualityStats.NetworkQuality networkQuality;
    public final long nackCount;
    public final long packetsReceived;
    public final long packetsLost;
    public final long packetsDiscarded;
    public final long bytesReceived;
    public final long headerBytesReceived;
    public final double jitterBufferDelay;
    public final double jitterBufferTargetDelay;
    public final double jitterBufferMinimumDelay;
    public final long jitterBufferEmittedCount;
    public final long totalSamplesReceived;
    public final long concealedSamples;
    public final long silentConcealedSamples;
    public final long concealmentEvents;
    public final long insertedSamplesForDeceleration;
    public final long removedSamplesForAcceleration;
    public final long retransmittedBytesReceived;
    public final long retransmittedPacketsReceived;
    public final double audioLevel;
    public final String mime;

    /**
     * Parameters follow the field order, and many neighbouring ones share the type long or double,
     * so swapped arguments compile and silently mix up values. No argument is checked, so mime and
     * networkQuality may be null.
     */
    RemoteAudioStats(
            QualityStats.NetworkQuality networkQuality,
            long nackCount,
            long packetsReceived,
            long packetsLost,
            long packetsDiscarded,
            long bytesReceived,
            long headerBytesReceived,
            double jitterBufferDelay,
            double jitterBufferTargetDelay,
            double jitterBufferMinimumDelay,
            long jitterBufferEmittedCount,
            long totalSamplesReceived,
            long concealedSamples,
            long silentConcealedSamples,
            long concealmentEvents,
            long insertedSamplesForDeceleration,
            long removedSamplesForAcceleration,
            long retransmittedBytesReceived,
            long retransmittedPacketsReceived,
            double audioLevel,
            String mime
    ) {
        // Every field is final and set only here, so values never change after construction, and
        // readers on other threads see them fully set.
        this.networkQuality = networkQuality;
        this.nackCount = nackCount;
        this.packetsReceived = packetsReceived;
        this.packetsLost = packetsLost;
        this.packetsDiscarded = packetsDiscarded;
        this.bytesReceived = bytesReceived;
        this.headerBytesReceived = headerBytesReceived;
        this.jitterBufferDelay = jitterBufferDelay;
        this.jitterBufferTargetDelay = jitterBufferTargetDelay;
        this.jitterBufferMinimumDelay = jitterBufferMinimumDelay;
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
        this.totalSamplesReceived = totalSamplesReceived;
        this.concealedSamples = concealedSamples;
        this.silentConcealedSamples = silentConcealedSamples;
        this.concealmentEvents = concealmentEvents;
        this.insertedSamplesForDeceleration = insertedSamplesForDeceleration;
        this.removedSamplesForAcceleration = removedSamplesForAcceleration;
        this.retransmittedBytesReceived = retransmittedBytesReceived;
        this.retransmittedPacketsReceived = retransmittedPacketsReceived;
        this.audioLevel = audioLevel;
        this.mime = mime;
    }
}
