package com.amazonaws.ivs.broadcast;

/**
 * A stream that contains audio data from a ParticipantAudioSource.
 */
public class AudioStageStream extends RemoteStageStream {
    /**
     * A placeholder ParticipantInfo with an empty name and all flags false.
     */
    private AudioStageStream(Device device, String participantId) {
        super(device, new ParticipantInfo(participantId, "", false, false, false), StageStream.Type.AUDIO);
    }

    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        // Audio streams have no preview. Each getter still checks the thread and then returns
        // null.
        verifyOnHandler();
        return null;
    }

    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        verifyOnHandler();
        return null;
    }

    @Override
    public ImagePreviewView getPreviewTextureView() {
        verifyOnHandler();
        return null;
    }

    /** Sets the callback that receives this stream's audio stats.
     * @param callback a callback to receive the stats::op(float rms, float peak)
     */
    public void setStatsCallback(AudioDevice.StatsCallback callback) {
        // Assumes the device is a ParticipantAudioSource; any other device type throws
        // ClassCastException.
        runOnHandlerIfNeeded(() -> ((ParticipantAudioSource) getDevice()).setStatsCallback(callback));
    }
}
