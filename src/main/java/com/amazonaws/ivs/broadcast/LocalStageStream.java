package com.amazonaws.ivs.broadcast;

public abstract class LocalStageStream extends StageStream {
    private StageVideoConfiguration videoConfiguration;
    private StageAudioConfiguration audioConfiguration;

    private native void setVideoConfigurationImpl(long streamHandle, StageVideoConfiguration configuration);
    private native void setAudioConfigurationImpl(long streamHandle, StageAudioConfiguration configuration);

    /**
     * Both configurations start as defaults; the setters then replace only the one matching the
     * stream type, so the other stays a default instance.
     */
    public LocalStageStream(Device device, StageVideoConfiguration videoConfiguration, StageAudioConfiguration audioConfiguration, Type streamType) {
        super(device, null, streamType);
        this.videoConfiguration = new StageVideoConfiguration();
        this.audioConfiguration = new StageAudioConfiguration();

        setVideoConfiguration(videoConfiguration);
        setAudioConfiguration(audioConfiguration);
    }

    public LocalStageStream(Device device, StageVideoConfiguration videoConfiguration, Type streamType) {
        this(device, videoConfiguration, null, streamType);
    }

    /**
     * @return the current video configuration.
     */
    public StageVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    /**
     * @return the current audio configuration.
     */
    public StageAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    /**
     * Mute or unmute the stream.
     * @param muted true to mute, false to unmute.
     */
    public abstract void setMuted(boolean muted);

    /**
     * Change the video configuration. Ignored unless this is a video stream.
     * @param configuration the new video configuration.
     */
    public void setVideoConfiguration(StageVideoConfiguration configuration) {
        if (this.getStreamType() != StageStream.Type.VIDEO)
            return;

        // Null resets to a default configuration, so getVideoConfiguration never returns null.
        videoConfiguration = (configuration != null) ? configuration : new StageVideoConfiguration();

        long streamHandle = getHandle();
        // With no native stream yet the value is only stored; it is applied once the handle is
        // nonzero and the setter runs again.
        if (streamHandle != 0) {
            setVideoConfigurationImpl(streamHandle, videoConfiguration);
        }
    }

    /**
     * Change the audio configuration. Ignored unless this is an audio stream.
     * @param configuration the new audio configuration.
     */
    public void setAudioConfiguration(StageAudioConfiguration configuration) {
        if (this.getStreamType() != StageStream.Type.AUDIO)
            return;

        // Null resets to defaults, so getAudioConfiguration never returns null.
        audioConfiguration = (configuration != null) ? configuration : new StageAudioConfiguration();

        long streamHandle = getHandle();
        if (streamHandle != 0) {
            setAudioConfigurationImpl(streamHandle, audioConfiguration);
        }
    }
}
