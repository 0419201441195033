package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.Surface;

/**
 * A SurfaceTarget that can be rebound to a new Surface and
 * supports updating the size of that Surface.
 */
public class ImagePreviewSurfaceTarget {
    private final Context context;
    private Surface surface;
    private long handle;
    private int width, height;

    ImagePreviewSurfaceTarget(Context context, long handle) {
        this.context = context;
        this.handle = handle;
    }

    /**
     * Guards every public call except release; the handle is 0 once released.
     */
    private void checkNotReleased() {
        if (handle == 0) {
            throw new IllegalStateException("The ImagePreviewSurfaceTarget has already been released");
        }
    }

    private void releaseHandle() {
        handle = 0;
    }

    /**
     * Clears the current Surface. The previously specified surface width and height will
     * be set 0.
     */
    public void clearSurface() {
        // Only notifies native code when a surface was set, so repeated calls are no-ops.
        checkNotReleased();
        if (surface != null) {
            surface = null;
            width = 0;
            height = 0;
            surfaceDestroyedImpl(handle);
        }
    }

    private native void releaseImpl(long handle);
    /**
     * Destroys the native resources associated with this SurfaceTarget.
     */
    public void release() {
        releaseImpl(handle);
        releaseHandle();
    }

    private native void setMirroredImpl(long handle, boolean mirrored);
    /**
     * Set the mirrored setting on the surface target.
     *
     * @param mirrored true if the preview image is mirrored, false otherwise.
     */
    public void setMirrored(boolean mirrored) {
        checkNotReleased();
        setMirroredImpl(handle, mirrored);
    }

    private native void surfaceCreatedOrChangedImpl(long handle, Surface surface, boolean surfaceChanged, int width, int height);


    /**
     * Use the provided Surface as the rendered target for this SurfaceSource.
     * @param surface the surface for previewing the video.
     */
    public void setSurface(Surface surface, int width, int height) {
        checkNotReleased();
        // Native code is called only on a real change; surfaceChanged tells it whether the Surface
        // object itself differs or only the size.
        if (this.surface != surface || this.width != width || this.height != height) {
            boolean surfaceChanged = this.surface != surface;
            this.surface = surface;
            this.width = width;
            this.height = height;
            surfaceCreatedOrChangedImpl(this.handle, surface, surfaceChanged, width, height);
        }
    }
    private native void surfaceDestroyedImpl(long handle);
}
