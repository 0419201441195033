/*
 * Audio-only local stage stream: it gives LocalStageStream a null second argument and Type.AUDIO,
 * answers null from every preview accessor, and runs stats-callback and mute changes through
 * runOnHandlerIfNeeded.
 */
package com.amazonaws.ivs.broadcast;

public class AudioLocalStageStream extends LocalStageStream {
    public AudioLocalStageStream(Device device) {
        // A null config is passed on to super unchanged.
        this(device, null);
    }

    public AudioLocalStageStream(Device device, StageAudioConfiguration config) {
        super(device, null, config, Type.AUDIO);
    }

    public void setStatsCallback(AudioDevice.StatsCallback callback) {
        runOnHandlerIfNeeded(() -> {
            // The cast assumes the device given at construction is an AudioSource; any other
            // Device type throws ClassCastException when the lambda runs.
            AudioSource device = (AudioSource) getDevice();
            device.setStatsCallback(callback);
        });
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        // Audio has no image, so each preview getter still calls verifyOnHandler and then returns
        // null.
        verifyOnHandler();
        return null;
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        verifyOnHandler();
        return null;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        verifyOnHandler();
        return null;
    }

    @Override
    public void setMuted(boolean muted) {
        runOnHandlerIfNeeded(() -> {
            long handle = getHandle();
            // With a handle of 0 the native mute call is skipped, yet setMutedInternal below still
            // records the requested state.
            if (handle != 0) {
                if (muted) {
                    muteLocalAudioImpl(handle);
                } else {
                    unmuteLocalAudioImpl(handle);
                }
            }
            setMutedInternal(muted);
        });
    }

    private native void muteLocalAudioImpl(long handle);

    private native void unmuteLocalAudioImpl(long handle);
}
