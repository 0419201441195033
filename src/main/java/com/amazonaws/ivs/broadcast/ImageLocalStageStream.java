package com.amazonaws.ivs.broadcast;

public class ImageLocalStageStream extends LocalStageStream {
    private native void startLocalVideoImpl(long handle);
    private native void stopLocalVideoImpl(long handle);

    /**
     * Constructor to initialize the ImageLocalStageStream with a custom image
     * and default video configuration.
     *
     * @param device custom image
     */
    public ImageLocalStageStream(Device device) {
        // Cameras get a default capture of 15 fps at 360x640 when no configuration is given,
        // matching the null case in setVideoConfiguration.
        super(device, null, StageStream.Type.VIDEO);
        if (device instanceof CameraSource) {
            CameraSource cameraSource = (CameraSource) device;
            cameraSource.setStageCaptureParameters(StageVideoConfiguration.DEFAULT_FPS,
                    new BroadcastConfiguration.Vec2(StageVideoConfiguration.DEFAULT_WIDTH, StageVideoConfiguration.DEFAULT_HEIGHT), 0, null);
        }
    }

    /**
     * Constructor to initialize the ImageLocalStageStream with a custom image
     * and the given video configuration.
     *
     * @param device        custom image
     * @param configuration custom image configuration
     */
    public ImageLocalStageStream(Device device, StageVideoConfiguration configuration) {
        super(device, configuration, StageStream.Type.VIDEO);
    }

    /**
     * Get the device as a {@link ImagePreviewSurfaceTarget} for previewing the video.
     *
     * @return a {@link ImagePreviewSurfaceTarget}
     */
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        // Assumes the device is a SurfaceSource; any other device type throws ClassCastException.
        verifyOnHandler();
        Device device = getDevice();
        return ((SurfaceSource)device).getPreviewSurfaceTarget();
    }

    /**
     * Get the device as a {@link ImagePreviewSurfaceView} for previewing the video.
     *
     * @return a {@link ImagePreviewSurfaceView}
     */
    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        verifyOnHandler();
        Device device = getDevice();
        return ((SurfaceSource)device).getPreviewSurfaceView();
    }

    /**
     * Get the device as a {@link ImagePreviewView} for previewing the video.
     *
     * @return a {@link ImagePreviewView}
     */
    @Override
    public ImagePreviewView getPreviewTextureView() {
        verifyOnHandler();
        Device device = getDevice();
        return ((SurfaceSource)device).getPreviewTextureView();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void setMuted(boolean muted) {
        // The native start or stop is skipped when the stream has no handle yet, but the muted
        // state is still recorded.
        runOnHandlerIfNeeded(() -> {
            long handle = getHandle();
            if (handle != 0) {
                if (muted) {
                    stopLocalVideoImpl(handle);
                } else {
                    startLocalVideoImpl(handle);
                }
            }
            setMutedInternal(muted);
        });
    }

    /**
     * Change the video configuration and update the camera capture parameters if the device is a camera.
     *
     * @param configuration the new video configuration.
     */
    @Override
    public void setVideoConfiguration(StageVideoConfiguration configuration) {
        runOnHandlerIfNeeded(() -> {
            // Stores the configuration first, so the camera parameters below follow the same value
            // the stream uses.
            super.setVideoConfiguration(configuration);
            Device device = getDevice();
            if (device instanceof CameraSource) {
                CameraSource cameraSource = (CameraSource) device;
                if (configuration != null) {
                    cameraSource.setStageCaptureParameters(configuration.getTargetFramerate(), configuration.getSize(),
                            configuration.getCameraCaptureQualityFps(), configuration.getCameraCaptureQualitySize());
                } else {
                    // A null configuration resets the camera to the same 15 fps, 360x640 defaults
                    // as the one-argument constructor.
                    cameraSource.setStageCaptureParameters(StageVideoConfiguration.DEFAULT_FPS,
                            new BroadcastConfiguration.Vec2(StageVideoConfiguration.DEFAULT_WIDTH, StageVideoConfiguration.DEFAULT_HEIGHT), 0, null);
                }
            }
        });
    }
}
