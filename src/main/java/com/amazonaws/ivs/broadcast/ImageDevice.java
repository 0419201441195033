package com.amazonaws.ivs.broadcast;

/**
 * A device that provides images to the SDK, with previews of its content.
 */
public abstract class ImageDevice extends Device {
    /**
     * Each preview getter takes an aspect mode; the no-argument overloads below pass FIT.
     */
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aspectMode);

    public abstract ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode);

    public abstract ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode);

    /**
     * Sets whether the device follows the handset's rotation.
     */
    public abstract void rotateOnConfigurationChanges(boolean enable);

    /**
     * Sets the callback that receives each frame's metadata; null stops it.
     */
    public abstract void setOnFrameCallback(FrameCallback callback);

    public abstract boolean willRotateOnConfigurationChanges();

    /**
     * @return a surface target preview with the {@link BroadcastConfiguration.AspectMode#FIT} aspect mode.
     */
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget() {
        // FIT is the only AspectMode member, so these overloads give up no choice.
        return getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * @return a surface view preview with the {@link BroadcastConfiguration.AspectMode#FIT} aspect mode.
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * @return a texture view preview with the {@link BroadcastConfiguration.AspectMode#FIT} aspect mode.
     */
    public ImagePreviewView getPreviewTextureView() {
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * The texture view preview, with the {@link BroadcastConfiguration.AspectMode#FIT} aspect mode.
     */
    public ImagePreviewView getPreviewView() {
        // Same as getPreviewTextureView(): it gives a texture view, not a surface view.
        return getPreviewTextureView();
    }
}
