// Stand-in for the IVS native core (see NativeCore): an image input takes the frames and size of its source's input surface, and gives previews of it.
package standin.ivs;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;

import com.amazonaws.ivs.broadcast.ImageFrameMessage;
import com.amazonaws.ivs.broadcast.ImagePreviewSurfaceTarget;
import com.amazonaws.ivs.broadcast.ImagePreviewSurfaceView;
import com.amazonaws.ivs.broadcast.ImagePreviewView;
import com.amazonaws.ivs.broadcast.SurfaceSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SurfaceSource.class)
public class ShadowSurfaceSource {
    @RealObject
    protected SurfaceSource realSource;

    /** The native state of one image input. */
    static final class ImageInput {
        int width;
        int height;
        long frames;
        boolean frameCallbackActive;
    }

    /** One preview of a source: the source's handle and its aspect mode. */
    static final class Preview {
        final long sourceHandle;
        final int mode;

        Preview(long sourceHandle, int mode) {
            this.sourceHandle = sourceHandle;
            this.mode = mode;
        }
    }

    @Implementation
    protected void setBufferSize(long handle, int width, int height) {
        ImageInput input = NativeCore.get(handle, ImageInput.class);
        if (input != null) {
            input.width = width;
            input.height = height;
        }
    }

    @Implementation
    protected void setFrameCallbackActiveHint(long handle, boolean active) {
        ImageInput input = NativeCore.get(handle, ImageInput.class);
        if (input != null) {
            input.frameCallbackActive = active;
        }
    }

    /** Counts a frame drawn on the input surface and reports it to the frame callback, if any. */
    @Implementation
    protected void surfaceUpdated(long handle, boolean firstFrame) {
        ImageInput input = NativeCore.get(handle, ImageInput.class);
        if (input == null) {
            return;
        }
        synchronized (NativeCore.class) {
            input.frames++;
        }
        if (input.frameCallbackActive) {
            NativeCore.invoke(realSource, "onFrame", SystemClock.elapsedRealtimeNanos() / 1e9f, 0f, new ImageFrameMessage[0]);
        }
    }

    @Implementation
    protected ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int mode) {
        long preview = preview(handle, mode);
        return preview == 0 ? null : NativeCore.make(ImagePreviewSurfaceTarget.class, context, preview);
    }

    @Implementation
    protected ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode) {
        long preview = preview(handle, mode);
        return preview == 0 ? null : NativeCore.make(ImagePreviewSurfaceView.class, context, preview);
    }

    /** A texture view drawn into a texture of at most the given size. */
    @Implementation
    protected ImagePreviewView getPreviewTextureView(long handle, Context context, int maxWidth, int maxHeight, int mode) {
        long preview = preview(handle, mode);
        if (preview == 0) {
            return null;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(maxWidth, maxHeight);
        return NativeCore.make(ImagePreviewView.class, context, texture, preview);
    }

    /**
     * The handle of a new preview of a live source, which the native core starts (opens) to have
     * images to show; 0 when the source is gone.
     */
    private long preview(long handle, int mode) {
        if (NativeCore.get(handle, ImageInput.class) == null) {
            return 0;
        }
        NativeCore.invoke(realSource, "open");
        return NativeCore.newHandle(new Preview(handle, mode));
    }
}
