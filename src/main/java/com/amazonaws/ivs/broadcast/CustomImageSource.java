/*
 * Supplies images through an input surface and releases in two stages. release invalidates the
 * source and detaches its surface on the calling thread, then posts the native release to the
 * media handler. The finalizer calls the same path when release was never called.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;

/**
 * This is a custom image source. Use a {@link CustomImageSource} object to provide images directly through its
 * input surface rather than obtaining them from a camera.
 */

public class CustomImageSource extends SurfaceSource implements Releasable {
    protected CustomImageSource(Context context, Surface inputSurface, SurfaceTexture inputTexture, Handler handler, String name, long handle) {
        super(context, inputSurface, inputTexture, handler, name, handle, true);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CustomImageSource not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    synchronized public void release() {
        invalidate();
        // Detaching happens right away, before the native release task runs.
        setInputSurface(null, null);

        if (handle != 0) {
            Logging.v("CustomImageSource release, posting to MediaHandlerThread");
            postToMediaHandler(() -> {
                Logging.v("CustomImageSource release, running on MediaHandlerThread");
                // The lambda runs later on another thread, so it takes the instance lock again; it
                // reads and zeroes handle under that lock, and releaseImpl receives the value
                // handle holds when the task runs.
                synchronized (this) {
                    long localHandle = handle;
                    handle = 0;
                    releaseImpl(localHandle);
                }
            });
        }
    }

    private native void releaseImpl(long handle);
}
