package com.amazonaws.ivs.broadcast;

import java.util.List;

/**
 * The metadata of one frame of an {@link ImageDevice}.
 */
public class ImageDeviceFrame {
    /** Presentation time of the frame, in seconds. */
    public final float timestamp;
    /** Offset of the frame's clock from the local clock, in seconds. */
    public final float clockOffset;
    /** Messages carried with the frame. */
    public final List<ImageFrameMessage> messages;

    /**
     * Package-private, so only SDK code builds frames; the messages list is kept as given, not
     * copied.
     */
    ImageDeviceFrame(float timestamp, float clockOffset, List<ImageFrameMessage> messages) {
        this.timestamp = timestamp;
        this.clockOffset = clockOffset;
        this.messages = messages;
    }
}
