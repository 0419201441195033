package com.amazonaws.ivs.broadcast;

/**
 * This is a custom audio source. Use a {@link CustomAudioSource} object to write audio samples directly to an audio
 * device rather than obtaining these samples from a physical microphone.
 */
public class CustomAudioSource extends AudioSource implements Releasable {
    /**
     * Owns a native handle that must be released; finalize releases it as a fallback.
     */
    protected CustomAudioSource(String name, long handle) {
        super(name, handle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CustomAudioSource not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    synchronized public void release() {
        // Repeated calls do nothing after the first.
        if (handle == 0) {
            return;
        }
        releaseImpl(handle);
        handle = 0;
    }

    private native void releaseImpl(long handle);
}
