/*
 * A SurfaceView that forwards its surface lifecycle to native code identified by a handle. The
 * holder callback reports creation, size or identity changes, and destruction. Detaching from the
 * window first reports a destroy if a surface is still live, then a detach. release zeroes the
 * handle and removes the callback, so later holder events are no longer forwarded.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that lets you preview a {@link ImageDevice} and any {@link ImageStageStream} that is attached.
 *
 * This SurfaceView does not support setLayerPaint()
 */
public class ImagePreviewSurfaceView extends SurfaceView {
    private final SurfaceHolderCallback surfaceHolderCallback = new SurfaceHolderCallback();
    /**
     * Zeroed by release, when the holder callback is also removed.
     */
    private long handle;

    ImagePreviewSurfaceView(Context context, long handle) {
        super(context);
        this.handle = handle;
        getHolder().addCallback(surfaceHolderCallback);
    }

    @Override
    public void setLayerPaint(Paint paint) {
        // A non-null paint is rejected with an exception before it is applied.
        if (paint != null) {
            throw new IllegalStateException("SurfaceView does not support setLayerPaint, please obtain a TextureView using getPreviewTextureView");
        }
        super.setLayerPaint(paint);
    }

    private native void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean surfaceChanged, int width, int height);
    private native void surfaceDestroyedImpl(long handle);
    private native void surfaceDetachedImpl(long handle);

    private native void setMirroredImpl(long handle, boolean mirrored);
    /**
     * Set the mirror mode for the preview image.
     *
     * @param mirrored true if the preview image is mirrored, false otherwise.
     */
    public void setMirrored(boolean mirrored) {
        setMirroredImpl(handle, mirrored);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A destroy is only reported when a surface is still live, so native code sees one destroy
        // per surface before the detach.
        if (surfaceHolderCallback.mLastSurface != null) {
            surfaceHolderCallback.surfaceDestroyed(getHolder());
        }
        surfaceDetachedImpl(handle);
    }

    synchronized void release() {
        handle = 0;
        getHolder().removeCallback(surfaceHolderCallback);
    }

    private final class SurfaceHolderCallback implements SurfaceHolder.Callback {
        /**
         * The last Surface passed to native code, or null when none exists or it was destroyed.
         */
        Surface mLastSurface;

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Surface surface = holder.getSurface();
            // The flag is true only when the holder gives a different Surface object; a pure
            // resize passes false along with the new size.
            boolean surfaceChanged = mLastSurface != surface;
            mLastSurface = surface;
            surfaceCreatedOrChangedImpl(handle, surface, surfaceChanged, width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Surface surface = holder.getSurface();
            mLastSurface = surface;
            // Creation always passes true, and the size comes from the surface frame. With an
            // origin at 0,0, right and bottom equal width and height; for example, frame
            // (0,0,1280,720) gives 1280x720.
            Rect rc = holder.getSurfaceFrame();
            surfaceCreatedOrChangedImpl(handle, surface, true, rc.right, rc.bottom);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Cleared before the native call so a later detach does not report a second destroy.
            mLastSurface = null;
            surfaceDestroyedImpl(handle);
        }
    }
}
