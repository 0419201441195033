package com.amazonaws.ivs.broadcast;

/**
 * Receives the metadata of each frame an {@link ImageDevice} produces.
 */
public interface FrameCallback {
    /**
     * The frame carries metadata only: a timestamp, a clock offset and messages.
     */
    void onFrame(ImageDeviceFrame frame);
}
