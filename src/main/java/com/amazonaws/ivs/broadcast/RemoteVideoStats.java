/*
 * Holds one immutable snapshot of remote video statistics: a network quality rating, packet and
 * byte counters, jitter-buffer figures, frame, pause and freeze counts, frame size, frame rate and
 * a mime string. The constructor copies each argument into the public final field of the same
 * name, and nothing in the class changes or derives values afterwards.
 */
package com.amazonaws.ivs.broadcast;

/**
 * The constructor is package-private, so only code in this package creates snapshots; other code
 * reads the public fields directly.
 */
public class RemoteVideoStats {
    public final QualityStats.NetworkQuality networkQuality;

    public final long nackCount;

    public final long packetsReceived;

    public final long retransmittedPacketsReceived;

    public final long packetsLost;

    public final long packetsDiscarded;

    public final long bytesReceived;

    public final long retransmittedBytesReceived;

    public final long headerBytesReceived;

    /**
     * Declared as a boxed Double, as are totalPausesDuration and totalFreezesDuration, yet the
     * constructor takes primitive doubles, so in any object built here these three are never null.
     */
    public final Double jitterBufferDelay;

    public final double jitterBufferTargetDelay;

    public final double jitterBufferMinimumDelay;

    public final long jitterBufferEmittedCount;

    public final long framesReceived;

    public final long framesDecoded;

    public final long keyFramesDecoded;

    public final long framesDropped;

    public final long firCount;

    public final long pliCount;

    public final long pauseCount;

    public final Double totalPausesDuration;

    public final long freezeCount;

    public final Double totalFreezesDuration;

    public final long frameWidth;

    public final long frameHeight;

    public final double framesPerSecond;

    /**
     * Stored exactly as passed; the class neither parses nor checks it.
     */
    public final String mime;

    /**
     * Arguments are assigned by position, and many neighbouring parameters share the type long or
     * double, so swapping two of them still compiles; callers must keep this exact order.
     */
    RemoteVideoStats(QualityStats.NetworkQuality networkQuality,
                     long nackCount,
                     long packetsReceived,
                     long retransmittedPacketsReceived,
                     long packetsLost,
                     long packetsDiscarded,
                     long bytesReceived,
                     long retransmittedBytesReceived,
                     long headerBytesReceived,
                     double jitterBufferDelay,
                     double jitterBufferTargetDelay,
                     double jitterBufferMinimumDelay,
                     long jitterBufferEmittedCount,
                     long framesReceived,
                     long framesDecoded,
                     long keyFramesDecoded,
                     long framesDropped,
                     long firCount,
                     long pliCount,
                     long pauseCount,
                     double totalPausesDuration,
                     long freezeCount,
                     double totalFreezesDuration,
                     long frameWidth,
                     long frameHeight,
                     double framesPerSecond,
                     String mime) {
        // Stored as given, with no null check.
        this.networkQuality = networkQuality;
        this.nackCount = nackCount;
        this.packetsReceived = packetsReceived;
        this.retransmittedPacketsReceived = retransmittedPacketsReceived;
        this.packetsLost = packetsLost;
        this.packetsDiscarded = packetsDiscarded;
        this.bytesReceived = bytesReceived;
        this.retransmittedBytesReceived = retransmittedBytesReceived;
        this.headerBytesReceived = headerBytesReceived;
        this.jitterBufferDelay = jitterBufferDelay;
        this.jitterBufferTargetDelay = jitterBufferTargetDelay;
        this.jitterBufferMinimumDelay = jitterBufferMinimumDelay;
        this.jitterBufferEmittedCount = jitterBufferEmittedCount;
        this.framesReceived = framesReceived;
        this.framesDecoded = framesDecoded;
        this.keyFramesDecoded = keyFramesDecoded;
        this.framesDropped = framesDropped;
        this.firCount = firCount;
        this.pliCount = pliCount;
        this.pauseCount = pauseCount;
        this.totalPausesDuration = totalPausesDuration;
        this.freezeCount = freezeCount;
        this.totalFreezesDuration = totalFreezesDuration;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.framesPerSecond = framesPerSecond;
        this.mime = mime;
    }
}
