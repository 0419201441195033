package com.amazonaws.ivs.broadcast;

public class ImageStageStream extends RemoteStageStream {
    private ImageStageStream(Device device, String participantId) {
        // Remote participant info is built from the id alone, with an empty second field and all
        // flags false.
        super(device, new ParticipantInfo(participantId, "", false, false, false), StageStream.Type.VIDEO);
    }

    /**
     * Get the device as a {@link ImagePreviewSurfaceTarget} for previewing the video.
     *
     * @return a {@link ImagePreviewSurfaceTarget}
     */
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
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
        // Uses getPreviewView on the source, unlike the local stream which calls
        // getPreviewTextureView.
        return ((SurfaceSource)device).getPreviewView();
    }
}
