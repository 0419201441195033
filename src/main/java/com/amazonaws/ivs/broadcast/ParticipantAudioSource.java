/*
 * Audio device standing in for a stage participant's audio: it cannot accept appended buffers, and
 * its Java side mainly forwards gain and stats-callback settings to the native handle. Two locks
 * split the state. validLock pairs the valid flag with the gain call. statsCallbackLock pairs the
 * callback with its native hint and with delivery.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

/**
 * @hide
 */
class ParticipantAudioSource extends AudioDevice {
    private final Object validLock = new Object();
    private final Object statsCallbackLock = new Object();
    private final Device.Descriptor descriptor;
    private final String tag;
    private final Handler mainHandler;
    private boolean valid;
    private long handle;
    private StatsCallback statsCallback;

    private ParticipantAudioSource(Device.Descriptor descriptor,
                                   Context context,
                                   String tag,
                                   long handle) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.descriptor = descriptor;
        this.tag = tag;
        this.handle = handle;
        this.valid = true;
    }

    @Override
    public Device.Descriptor getDescriptor() { return descriptor; }

    @Override
    public int appendBuffer(ByteBuffer buffer, long size, long timestampUs) throws UnsupportedOperationException{
        // Always throws, so callers cannot push PCM into this source.
        throw new UnsupportedOperationException("appendBuffer is not supported for participant audio sources.");
    }

    @Override
    void configure(int channels, BroadcastConfiguration.AudioSampleRate sampleRate, Format format) {
    }

    @Override
    long getHandle() { return handle; }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    void invalidate() {
        synchronized (validLock) {
            valid = false;
        }
    }

    @Override
    public boolean isValid() {
        synchronized (validLock) {
            return valid;
        }
    }

    @Override
    void open() {
    }

    @Override
    public void setGain(Float gain){
        // The lock is held across the native call, so invalidate waits for an in-flight gain
        // change, and no gain is set once the source is invalid.
        synchronized (validLock) {
            if (!valid) {
                return;
            }
            setGainImpl(handle, gain);
        }
    }
    private native void setGainImpl(long handle, float gain);
    private native void setStatsCallbackHint(long handle, boolean hasCallback);

    @Override
    void setRotation(float rotation){
    }


    @Override
    public void setStatsCallback(StatsCallback statsCallback) {
        synchronized (statsCallbackLock) {
            this.statsCallback = statsCallback;
            // The hint tells the native side whether any callback is set: true for a non-null
            // callback, false after clearing with null.
            setStatsCallbackHint(handle, statsCallback != null);
        }
    }
    private void onStats(final float rms, final float peak) {
        // Stats are delivered on the main thread, and the callback is read when the posted task
        // runs, so one cleared before then is not called.
        mainHandler.post( () -> {
            synchronized (statsCallbackLock) {
                if(statsCallback != null)
                    statsCallback.op(rms, peak);
            }
        });
    }
}
