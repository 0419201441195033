/*
 * Forwards MediaCodec's asynchronous input and output buffer notifications, with their buffer
 * index, to native code through a stored handle, and ignores errors and format changes. The two
 * forwarding callbacks and release all lock the same instance, so a forward never runs at the same
 * time as release zeroes the handle.
 */
package com.amazonaws.ivs.broadcast;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
class CodecCallback extends MediaCodec.Callback {
    /**
     * Not final because release sets it to 0.
     */
    private long handle;

    CodecCallback(long handle) {
        this.handle = handle;
    }

    @Override
    public synchronized void onInputBufferAvailable(@NonNull MediaCodec mediaCodec, int i) {
        inputBufferAvailable(handle, i);
    }

    @Override
    public synchronized void onOutputBufferAvailable(@NonNull MediaCodec mediaCodec, int i, @NonNull MediaCodec.BufferInfo bufferInfo) {
        outputBufferAvailable(handle, i, bufferInfo);
    }

    @Override
    public void onError(@NonNull MediaCodec mediaCodec, @NonNull MediaCodec.CodecException e) {}

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec mediaCodec, @NonNull MediaFormat mediaFormat) {}

    synchronized public void release() {
        handle = 0;
    }

    native private void inputBufferAvailable(long handle, int i);
    native private void outputBufferAvailable(long handle, int i, @NonNull MediaCodec.BufferInfo bufferInfo);
}
