package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * A TextureView that lets you preview a {@link ImageDevice} and any attached {@link ImageStageStream }.
 */
public class ImagePreviewView extends TextureView {
    /**
     * Availability and update events are ignored; only size changes and destruction reach native
     * code.
     */
    final SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
            surfaceTextureSizeChangedImpl(handle, w, h);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            surfaceTextureDestroyedImpl(handle);
            // The SurfaceTexture is not released by the view
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    };

    private long handle;

    ImagePreviewView(Context context, SurfaceTexture surfaceTexture, long handle) {
        super(context);
        this.handle = handle;
        // Detach the texture from its GL context before handing it to the view
        surfaceTexture.detachFromGLContext();
        setSurfaceTexture(surfaceTexture);
        setSurfaceTextureListener(surfaceTextureListener);
    }

    /**
     * Only zeroes the handle; the listener stays attached and would forward 0 afterwards.
     */
    synchronized void release() {
        handle = 0;
    }

    private native void surfaceTextureDestroyedImpl(long handle);
    private native void surfaceTextureSizeChangedImpl(long handle, int width, int height);

    private native void setMirroredImpl(long handle, boolean mirrored);
    /**
     * Set the mirror mode for the preview image.
     *
     * @param mirrored true if the preview image is mirrored, false otherwise.
     */
    public void setMirrored(boolean mirrored) {
        setMirroredImpl(handle, mirrored);
    }
}
