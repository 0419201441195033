// Stand-in for the IVS native core (see NativeCore): an image input takes the frames and size of its source's input surface, counts them, and draws them on its texture view previews.
package standin.ivs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.ImageFrameMessage;
import com.amazonaws.ivs.broadcast.ImagePreviewSurfaceTarget;
import com.amazonaws.ivs.broadcast.ImagePreviewSurfaceView;
import com.amazonaws.ivs.broadcast.ImagePreviewView;
import com.amazonaws.ivs.broadcast.SurfaceSource;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SurfaceSource.class)
public class ShadowSurfaceSource {
    @RealObject
    protected SurfaceSource realSource;

    /** The native state of one image input; a local input has the tag of its device. */
    static final class ImageInput {
        String tag;
        int width;
        int height;
        long frames;
        long bytes;
        boolean frameCallbackActive;
        /** The surfaces of its texture view previews. */
        final List<Surface> previews = new ArrayList<>();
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

    /** Takes a frame drawn on the input surface, which also goes to the stages that publish this input. */
    @Implementation
    protected void surfaceUpdated(long handle, boolean firstFrame) {
        ImageInput input = NativeCore.get(handle, ImageInput.class);
        if (input != null) {
            frame(realSource, input);
            StageNative.frameSent(input);
        }
    }

    /**
     * Takes one frame on the input of source: counts it and its bytes (4 per pixel), reports it to
     * the frame callback, if any, and draws it on the previews.
     */
    static void frame(SurfaceSource source, ImageInput input) {
        List<Surface> previews;
        synchronized (NativeCore.class) {
            input.frames++;
            input.bytes += 4L * input.width * input.height;
            previews = new ArrayList<>(input.previews);
        }
        if (input.frameCallbackActive) {
            NativeCore.invoke(source, "onFrame", SystemClock.elapsedRealtimeNanos() / 1e9f, 0f, new ImageFrameMessage[0]);
        }
        for (Surface preview : previews) {
            Canvas canvas = preview.lockCanvas(null);
            preview.unlockCanvasAndPost(canvas);
        }
    }

    @Implementation
    protected ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int mode) {
        long preview = preview(handle, null);
        return preview == 0 ? null : NativeCore.make(ImagePreviewSurfaceTarget.class, context, preview);
    }

    @Implementation
    protected ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode) {
        long preview = preview(handle, null);
        return preview == 0 ? null : NativeCore.make(ImagePreviewSurfaceView.class, context, preview);
    }

    /** A texture view drawn into a texture of at most the given size. */
    @Implementation
    protected ImagePreviewView getPreviewTextureView(long handle, Context context, int maxWidth, int maxHeight, int mode) {
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(maxWidth, maxHeight);
        long preview = preview(handle, new Surface(texture));
        return preview == 0 ? null : NativeCore.make(ImagePreviewView.class, context, texture, preview);
    }

    /**
     * The handle of a new preview of a live source, which the native core starts (opens) to have
     * images to show; 0 when the source is gone. The input draws its frames on the preview's
     * surface, which the handle keeps; the surface views' own surfaces do not reach the stand-in,
     * so theirs keeps a bare object.
     */
    private long preview(long handle, Surface surface) {
        ImageInput input = NativeCore.get(handle, ImageInput.class);
        if (input == null) {
            return 0;
        }
        NativeCore.invoke(realSource, "open");
        synchronized (NativeCore.class) {
            if (surface != null) {
                input.previews.add(surface);
            }
        }
        return NativeCore.newHandle(surface != null ? surface : new Object());
    }
}
