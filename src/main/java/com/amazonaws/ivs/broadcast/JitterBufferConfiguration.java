package com.amazonaws.ivs.broadcast;

/**
 * The jitter buffer configuration of a subscription, handed to native code.
 */
public class JitterBufferConfiguration {
    /**
     * An empty configuration; it has no fields to set.
     */
    public JitterBufferConfiguration() {
    }
}
