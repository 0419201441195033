/*
 * Holds settings for subscribing to a remote stream: a playback gain clamped whenever it is set, a
 * multi-codec flag settable only from within the package, and jitter-buffer and simulcast
 * sub-configurations created fresh for each instance.
 */
package com.amazonaws.ivs.broadcast;

public class SubscribeConfiguration {
    private float initialGain = 1.0f;
    private boolean multiCodecAnswer = false;
    public JitterBufferConfiguration jitterBuffer = new JitterBufferConfiguration();
    public SubscribeSimulcastConfiguration simulcast = new SubscribeSimulcastConfiguration();

    public SubscribeConfiguration() {
    }

    public float getInitialGain() {
        return initialGain;
    }

    public void setInitialGain(float initialGain) {
        // Clamps the gain into the range 0 to 2, so 3.5 is stored as 2.0 and -1 as 0.0.
        initialGain = Math.max(0.0f, Math.min(2.0f, initialGain));
        this.initialGain = initialGain;
    }

    void setMultiCodecAnswer(boolean multiCodecAnswer) {
        this.multiCodecAnswer = multiCodecAnswer;
    }
}
