package com.amazonaws.ivs.broadcast;

import java.nio.ByteBuffer;

/**
 * A device that provides audio samples to the SDK.
 */
public abstract class AudioDevice extends Device {
    /**
     * Sample formats; the ordinal is handed to native code.
     */
    public enum Format {
        /**
         * INT16 is ordinal 0 and FLOAT32 ordinal 1; reordering or inserting members changes what
         * native code receives.
         */
        INT16,
        FLOAT32
    }

    /**
     * Receives the audio level of a device.
     */
    public interface StatsCallback {
        /**
         * @param rms  the root mean square level.
         * @param peak the peak level.
         */
        void op(float rms, float peak);
    }

    /**
     * Appends PCM samples to a user audio device.
     * @return the number of samples taken, or a negative value on error.
     */
    public abstract int appendBuffer(ByteBuffer buffer, long size, long timestampUs);

    /**
     * Sets the gain applied to this device.
     */
    public abstract void setGain(Float gain);

    /**
     * Sets the callback that receives this device's audio levels; null stops them.
     */
    public abstract void setStatsCallback(StatsCallback callback);

    /**
     * Package-private, so only SDK code sets channels, sample rate and format; an app cannot call
     * it.
     */
    abstract void configure(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, Format format);
}
