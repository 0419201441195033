package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A custom input surface for mixer.
 */
public class SurfaceSource extends ImageDevice {
    /**
     * Return a preview view for the input surface as an {@link ImagePreviewSurfaceTarget}, using the specified preview mode.
     * @param aMode The desired {@link BroadcastConfiguration.AspectMode} mode of the render operation
     * @return An {@link ImagePreviewSurfaceTarget} that is created on the provided view
     */
    @Override
    public ImagePreviewSurfaceTarget getPreviewSurfaceTarget(BroadcastConfiguration.AspectMode aMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }
        // Off the main thread this only logs a warning. A null from the native call becomes a
        // BroadcastException.
        final ImagePreviewSurfaceTarget surfaceTarget = getPreviewSurfaceTarget(handle, context, aMode.value);
        if (surfaceTarget == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return surfaceTarget;
    }

    /**
     * Return a preview view for the input surface as an {@link ImagePreviewSurfaceView}, using the specified preview mode.
     * @param aMode The desired {@link BroadcastConfiguration.AspectMode} mode of the render operation
     * @return An {@link ImagePreviewSurfaceView} for the input surface
     */
    @Override
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewSurfaceView off the main thread.");
        }
        final ImagePreviewSurfaceView surfaceView = getPreviewSurfaceView(handle, context, aMode.value);
        if (surfaceView == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return surfaceView;
    }

    /**
     * Return a preview view for the input as an {@link ImagePreviewView}
     * @param aMode The desired {@link BroadcastConfiguration.AspectMode} mode of the render operation
     * @return An {@link ImagePreviewView} for the input surface, limited to 2048 pixels per side
     */
    @Override
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aMode) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Logging.w("Calling getPreviewTextureView off the main thread.");
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each side is capped at 2048. For example, a 1440x3200 display requests a 1440x2048
        // preview.
        final ImagePreviewView textureView = getPreviewTextureView(handle, context, Math.min(metrics.widthPixels, 2048), Math.min(metrics.heightPixels, 2048), aMode.value);
        if (textureView == null) {
            throw new BroadcastException("SurfaceSource", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }
        return textureView;
    }

    // Private variables
    private final static int REPEAT_DELAY_MS = 100;
    /**
     * This counter is shared by all instances, so each SurfaceSource in the process gets a
     * distinct id.
     */
    private static final AtomicInteger userDeviceIndex = new AtomicInteger(0);

    // Instance variables
    protected long handle;
    protected Context context;
    protected boolean shouldRotateOnConfigurationChanges;

    private final Device.Descriptor descriptor;
    private final String tag;
    private final Handler mainHandler;
    private final Handler inputSurfaceHandler;
    private final AtomicBoolean isFirstFrame = new AtomicBoolean(false);
    private boolean valid;
    private Surface inputSurface;
    private SurfaceTexture inputSurfaceTexture;
    private final Runnable repeatRunnable;
    private FrameCallback frameCallback;

    private void onFrame(final float timestampSec, final float clockOffsetSec, final ImageFrameMessage[] messages) {
        // The frame callback always runs on the main looper, regardless of the thread that
        // produced the frame.
        mainHandler.post(() -> {
            // Hold a lock while calling the frame callback to make sure it does not change
            // out from under us
            synchronized (this) {
                if (frameCallback != null) {
                    frameCallback.onFrame(new ImageDeviceFrame(timestampSec, clockOffsetSec, ImageFrameMessageConverter.convert(messages)));
                }
            }
        });
    }

    private void repeatLastSample() {
        // The lock covers only the validity check. The native call below runs outside it, so
        // invalidate can race with an in-flight repeat.
        synchronized (this) {
            if (!valid) {
                return;
            }
        }

        // Each repeat reschedules itself every 100 ms until the source becomes invalid or the
        // runnable is removed.
        surfaceRepeated(handle);

        if (repeatRunnable != null) {
            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
        }
    }

    private Device.Descriptor generateDescriptor() {
        Device.Descriptor.StreamType[] types = { Device.Descriptor.StreamType.IMAGE };
        final Device.Descriptor descriptor = new Device.Descriptor();
        // Custom surface sources are numbered from 999 upward
        final int deviceId = 999 + userDeviceIndex.getAndIncrement();
        descriptor.deviceId = Integer.toString(deviceId);
        descriptor.urn = new StringBuilder()
                .append("surface:")
                .append(deviceId).toString();
        descriptor.streams = types;
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = "Surface Source";
        descriptor.type = Device.Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

    private native void setHandsetRotation(long aHandle, float newRotation);
    private native void setFrameCallbackActiveHint(long handle, boolean active);
    private native void setBufferSize(long handle, int width, int height);
    private native ImagePreviewSurfaceTarget getPreviewSurfaceTarget(long handle, Context context, int mode);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int mode);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int maxWidth, int maxHeight, int mode);
    private native void surfaceUpdated(long handle, boolean firstFrame);
    private native void surfaceRepeated(long handle);

    protected SurfaceSource(Context context, Surface surface, SurfaceTexture surfaceTexture, Handler handler, String tag, long handle, boolean repeatLastFrame) {
        this.handle = handle;
        this.context = context;
        this.tag = tag;
        valid = true;
        shouldRotateOnConfigurationChanges = false;
        descriptor = generateDescriptor();
        mainHandler = new Handler(context.getMainLooper());
        inputSurfaceHandler = handler;
        // Without repeatLastFrame there is no runnable, and every repeat path below is skipped.
        repeatRunnable = repeatLastFrame ? () -> repeatLastSample() : null;
        // This is called last, because the listener it installs uses handle, valid and
        // repeatRunnable, which must already be set.
        setInputSurface(surface, surfaceTexture);
    }

    @Override
    public Device.Descriptor getDescriptor() {
        return descriptor;
    }

    @Override
    protected long getHandle() {
        return handle;
    }

    public synchronized Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    void invalidate() {
        synchronized (this) {
            valid = false;
            frameCallback = null;
        }
    }

    @Override
    public boolean isValid() {
        synchronized (this) {
            return valid;
        }
    }

    @Override
    void open() throws Exception { }

    protected void postToMediaHandler(Runnable r) {
        inputSurfaceHandler.post(r);
    }

    @Override
    public synchronized void rotateOnConfigurationChanges(boolean enable) {
        shouldRotateOnConfigurationChanges = enable;
    }

    /**
     * Resets the internal input surface.
     *
     * @param inputSurface    The surface that receives input frames.
     * @param surfaceTexture  The texture of the surface.
     */
    protected void setInputSurface(Surface inputSurface, SurfaceTexture surfaceTexture) {
        synchronized (this) {
            this.inputSurface = inputSurface;
            // Passing the same texture again only replaces the Surface and keeps the existing
            // listener and first-frame state.
            if (inputSurfaceTexture != surfaceTexture) {
                if (inputSurfaceTexture != null) {
                    // The old texture is detached first, so it cannot keep sending frames into
                    // this source.
                    inputSurfaceTexture.setOnFrameAvailableListener(null);
                }
                if (repeatRunnable != null) {
                    inputSurfaceHandler.removeCallbacks(repeatRunnable);
                }
                inputSurfaceTexture = surfaceTexture;
                // The next frame from the new texture is flagged as a first frame to the native
                // side.
                isFirstFrame.set(true);
                if (inputSurfaceTexture != null) {
                    SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener = singleSurfaceTexture -> {
                        synchronized (this) {
                            // This compares against the texture captured when the listener was
                            // installed, so stale callbacks from a replaced texture are ignored.
                            if (!valid || surfaceTexture != singleSurfaceTexture) return;
                        }
                        surfaceUpdated(handle, isFirstFrame.getAndSet(false));
                        if (repeatRunnable != null) {
                            // Each real frame pushes the repeat timer back, so repeats only start
                            // after 100 ms without new frames.
                            inputSurfaceHandler.removeCallbacks(repeatRunnable);
                            inputSurfaceHandler.postDelayed(repeatRunnable, REPEAT_DELAY_MS);
                        }
                    };
                    // Frame-available callbacks run on inputSurfaceHandler's thread, the same
                    // thread the repeat runnable uses.
                    inputSurfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener, inputSurfaceHandler);
                }
            }
        }
    }

    @Override
    public void setOnFrameCallback(FrameCallback callback) {
        synchronized (this) {
            frameCallback = callback;
            // The native side is told whether a callback exists, so it can skip frame delivery
            // when none is set.
            setFrameCallbackActiveHint(handle, callback != null);
        }
    }

    @Override
    public synchronized void setRotation(float value) {
        setHandsetRotation(getHandle(), value);
    }

    /**
     * Sets the buffer size of the input {@link SurfaceTexture}.
     * @param width  The width in pixels to set for the {@link SurfaceTexture}
     * @param height The height in pixels to set for the {@link SurfaceTexture}
     */
    public synchronized void setSize(int width, int height) {
        // This throws NullPointerException if no SurfaceTexture was provided. The Java texture and
        // the native side are resized together under the lock.
        inputSurfaceTexture.setDefaultBufferSize(width, height);
        setBufferSize(getHandle(), width, height);
    }

    @Override
    public synchronized boolean willRotateOnConfigurationChanges() {
        return shouldRotateOnConfigurationChanges;
    }
}
