/*
 * Turns an Android Camera2 device into a video source that feeds a native input surface. The
 * static helpers list the cameras, describe each one and report cameras as they appear or go away.
 * An instance moves CLOSED → OPENING → OPEN under its own monitor. open() asks the camera service
 * for the device. onCameraOpened creates the native surface (sized by findCaptureSize) and a
 * capture session that targets it. onSessionConfigured then starts repeating requests through
 * restartCapturingLocked, which applies the frame-rate range and the digital-zoom crop. setOptions
 * and setStageCaptureParameters restart capture only while a session exists and the fps or zoom
 * has changed. safelyCloseDevice clears everything and destroys the surface on the media thread.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import com.amazonaws.ivs.broadcast.BroadcastConfiguration.Vec2;
import com.amazonaws.ivs.broadcast.Device.Descriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Objects;

public class CameraSource extends SurfaceSource
{
    private final Descriptor deviceDescriptor;
    private final Handler mediaHandler;
    /**
     * Lifecycle state, read and written while holding this object's monitor; camera callbacks
     * compare it to drop devices or sessions that arrive after a close.
     */
    private State state = State.CLOSED;

    /**
     * Size of the native input surface, set only when ensureInputSurface creates it;
     * adjustForSurfaceSize uses it as the aspect ratio that zoom crops must match.
     */
    private int surfaceWidth, surfaceHeight;

    @Override
    public Descriptor getDescriptor() {
        return deviceDescriptor;
    }

    /**
     * Builds a descriptor for one camera id, or returns null when the lens facing is missing, no
     * capture size is found, or reading characteristics throws. The pixel size comes from a
     * non-stage search against the 1920x1080 default.
     */
    private static Descriptor getDescriptor(String deviceId, CameraManager cameraManager) {
        Descriptor.StreamType[] streams = {Descriptor.StreamType.IMAGE};
        Descriptor.Position position;

        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(deviceId);

            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == null) {
                Logging.w("Camera lens facing property is null");
                return null;
            }
            // Facing values other than front, back and external map to UNKNOWN instead of failing.
            switch (lensFacing) {
                case CameraCharacteristics.LENS_FACING_FRONT:
                    position = Descriptor.Position.FRONT;
                    break;
                case CameraCharacteristics.LENS_FACING_BACK:
                    position = Descriptor.Position.BACK;
                    break;
                case CameraCharacteristics.LENS_FACING_EXTERNAL:
                    position = Descriptor.Position.USB;
                    break;
                default:
                    position = Descriptor.Position.UNKNOWN;
                    break;
            }

            Descriptor result = new Descriptor();
            // The descriptor's resolution is the best match for the default capture size
            Size captureSize = findCaptureSize(deviceId, characteristics, false, DEFAULT_CAPTURE_WIDTH, DEFAULT_CAPTURE_HEIGHT);
            if (captureSize == null)
                return null;

            Logging.d(String.format(Locale.US,
                    "CameraSource: getDescriptor: Using size %dx%d (%.2g)",
                    captureSize.getWidth(), captureSize.getHeight(),
                    (float) captureSize.getWidth() / captureSize.getHeight()
            ));
            result.deviceId = deviceId;
            result.streams = streams;
            result.position = position;
            // The friendly name is built from the position enum's string form, so two cameras on
            // the same side get the same name.
            result.friendlyName = "Camera " + position;
            result.urn = "camera:" + deviceId;
            result.cameraCharacteristics = characteristics;
            result.type = Device.Descriptor.DeviceType.CAMERA;
            result.pixelWidth = captureSize.getWidth();
            result.pixelHeight = captureSize.getHeight();
            // A missing sensor orientation makes requireNonNull throw NullPointerException, which
            // the catch below turns into a null descriptor.
            result.rotation = Objects.requireNonNull(characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)).floatValue();
            return result;
        } catch (CameraAccessException|IllegalArgumentException | AssertionError | NullPointerException e) {
            Logging.e(String.format(Locale.US,
                    "Exception getting camera characteristics for %s",
                    deviceId), e);
            return null;
        }
    }

    /**
     * No preview surface or size is passed to the base class; the input surface is created later
     * by ensureInputSurface once the camera opens.
     */
    CameraSource(Descriptor descriptor, Context context, Handler handler, String tag, long handle)
    {
        super(context, null, null, handler, tag, handle, false);
        deviceDescriptor = descriptor;
        mediaHandler = handler;
        shouldRotateOnConfigurationChanges = true;
    }

    /**
     * Shrinks a crop rectangle about its centre so its aspect ratio matches the input surface.
     * Example: a 4000x3000 crop on a 1920x1080 surface gives trimY = 3000 - round(4000/1.778) =
     * 750, so top moves down 375 and bottom up 375, leaving 4000x2250. When the trim is odd, the
     * extra pixel comes off the bottom or right.
     */
    private Rect adjustForSurfaceSize(Rect crop) {
        Rect result = new Rect(crop);
        float cropAspect = (float) result.width() / result.height();
        float surfaceAspect = (float)surfaceWidth / surfaceHeight;

        if (cropAspect < surfaceAspect)
        {
            int trimY = result.height() - Math.round(result.width() / surfaceAspect);
            if (trimY > 0)
            {
                result.top += trimY / 2;
                result.bottom -= trimY - trimY / 2;
            }
        }
        else if (cropAspect > surfaceAspect)
        {
            int trimX = result.width() - Math.round(result.height() * surfaceAspect);
            if (trimX > 0)
            {
                result.left += trimX / 2;
                result.right -= trimX - trimX / 2;
            }
        }
        return result;
    }

    /**
     * Only raises the capture parameters; it never reduces them.
     */
    private void applyStageCaptureParameters(int fps, Vec2 size)
    {
        // The frame rate only ever goes up here, so the higher of the two stage requests wins.
        if (mCaptureFrameRate < fps)
        {
            mCaptureFrameRate = fps;
        }
        if (size != null)
        {
            // The size is normalised to landscape, so Vec2(720,1280) and Vec2(1280,720) both
            // become 1280x720.
            int width = Math.max((int)size.x, (int)size.y);
            int height = Math.min((int)size.x, (int)size.y);
            // Both dimensions must be larger than the current ones. With 1280x720 set, a request
            // for 1920x720 is ignored.
            if (mCaptureWidth < width && mCaptureHeight < height) {
                mCaptureWidth = width;
                mCaptureHeight = height;
            }
        }
    }

    private native void createInputSurface(long ptr, int width, int height);
    private native void destroyInputSurface(long ptr);
    /**
     * Returns the existing input surface, or creates one sized from the current capture
     * parameters. Once a surface exists, later changes to mCaptureWidth/mCaptureHeight have no
     * effect until safelyCloseDevice destroys it. Returns null when no capture size can be found.
     */
    private Surface ensureInputSurface()
    {
        // Callers already hold this monitor; Java monitors are reentrant, so this nested lock does
        // not block.
        synchronized (this) {
            Surface surface = getInputSurface();
            if (surface == null)
            {
                Size capture = findCaptureSize(deviceDescriptor.deviceId, deviceDescriptor.cameraCharacteristics, mCaptureIsForStages, mCaptureWidth, mCaptureHeight);
                if (capture == null)
                    return null;

                Logging.d(String.format(Locale.US, "CameraSource: creating input surface requested = %dx%d, actual = %dx%d", mCaptureWidth, mCaptureHeight, capture.getWidth(), capture.getHeight()));
                createInputSurface(this.handle, capture.getWidth(), capture.getHeight());
                // This is the "physical" width/height for the camera so we can apply zoom and crop to it
                surfaceWidth = capture.getWidth();
                surfaceHeight = capture.getHeight();
                return getInputSurface();
            } else {
                return surface;
            }
        }
    }

    /**
     * Chooses a camera output size for SurfaceTexture targets. Stage mode picks the smallest size
     * that covers the desired size. Otherwise it picks the largest size whose area does not exceed
     * the desired area, preferring the closest aspect ratio. Returns null when there is no map, no
     * sizes, or any exception.
     */
    private static Size findCaptureSize(String deviceId, CameraCharacteristics characteristics, boolean isStage, int desiredWidth, int desiredHeight){
        try {
            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Camera config map should never be null. If it is then there is no streaming support.
            if (streamConfigurationMap == null) {
                Logging.w("Camera stream configuration map property is null");
                return null;
            }

            Size capture = null;
            Size[] sizes = streamConfigurationMap.getOutputSizes(SurfaceTexture.class);
            if (sizes == null || sizes.length == 0) {
                Logging.w("Camera output sizes is null");
                return null;
            }

            // Sort from largest to smallest area
            Arrays.sort(sizes, (a, b) -> -Integer.compare(a.getWidth() * a.getHeight(), b.getWidth() * b.getHeight()));

            if (isStage) {
                // Sizes go from largest to smallest area, so this ends on the smallest size that still covers the desired size
                for (Size size : sizes) {
                    // The first, largest size is always taken, so a result exists even if nothing
                    // covers the request. With sizes 4000x3000, 1920x1080, 1280x720 and 640x480, a
                    // request for 1280x720 ends at 1280x720, and a request for 5000x4000 stays at
                    // 4000x3000.
                    if (capture == null || (size.getWidth() >= desiredWidth && size.getHeight() >= desiredHeight)) {
                        capture = size;
                    }
                }
            } else {
                // The 1x1 size with aspect 1.0 is a starting point that any qualifying size
                // replaces; if none qualifies, a 1x1 size is returned. Example for a 1920x1080
                // request (aspect 1.778, area limit 2073600): 4000x3000 is over the limit;
                // 1920x1080 is picked (aspect gap 0 ≤ 0.778); 1440x1080 is rejected (gap 0.444);
                // 1280x720 is rejected because its area is smaller.
                float captureAspect = 1.0f;
                capture = new Size(1, 1);
                float desiredAspect = (float)desiredWidth / desiredHeight;
                float maxSize = desiredWidth * desiredHeight;

                for (Size size : sizes) {
                    float thisAspect = (float) size.getWidth() / size.getHeight();
                    int thisSize = size.getWidth() * size.getHeight();
                    // We prefer aspect match first, then largest size
                    if ((Math.abs(desiredAspect - thisAspect) <= Math.abs(desiredAspect - captureAspect)) &&
                            thisSize >= capture.getWidth() * capture.getHeight() &&
                            thisSize <= maxSize) {
                        capture = size;
                        captureAspect = thisAspect;
                    }
                }
            }
            return capture;
        } catch (Exception e) {
            Logging.e(String.format(Locale.US,
                    "Exception getting camera capture sizes for %s",
                    deviceId), e);
            return null;
        }
    }

    /**
     * open() passes mediaHandler to openCamera, so these device callbacks run on the media
     * handler's thread.
     */
    private final CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onClosed(CameraDevice camera) {
            Logging.d("Camera closed");
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Logging.d("Camera disconnected");
            // On disconnect the device is closed inline; on error the close is posted to the media
            // handler instead.
            safelyCloseDevice();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Logging.e(String.format(Locale.US, "Camera error %d", error));
            mediaHandler.post(() -> safelyCloseDevice());
        }

        @Override
        public void onOpened(CameraDevice camera) {
            try {
                // Failures while creating the request or session are only logged, leaving the
                // state OPEN with a device but no capture session.
                onCameraOpened(camera);
            } catch (CameraAccessException | IllegalArgumentException | IllegalStateException e) {
                Logging.d("CameraCaptureSession Caught exception " + e);
            }
        }
    };

    /**
     * Accepts the device only while OPENING. If a close or invalidate happened in the meantime,
     * the newly opened device is closed at once. If no input surface can be made, the source stays
     * OPEN without a session.
     */
    private void onCameraOpened(CameraDevice camera) throws CameraAccessException, IllegalArgumentException, IllegalStateException {
        synchronized (CameraSource.this) {
            if (this.state == State.OPENING) {
                this.setStateLocked(State.OPEN);
                this.device = camera;
                // The preview template supplies the base request settings; restartCapturingLocked
                // then overrides the control mode, the fps range and the crop.
                captureBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                Surface surface = ensureInputSurface();
                if (surface == null) {
                    Logging.w("Failed to create input surface for camera");
                    return;
                }
                captureBuilder.addTarget(surface);
                // A null handler delivers session callbacks on the current thread's looper, which
                // here is the media handler thread running onOpened.
                this.device.createCaptureSession(Collections.singletonList(surface), sessionStateCallback, null);
            } else {
                camera.close();
            }
        }
    }

    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            onSessionConfigured(session);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Logging.e("Camera Configuration failed");
        }
    };

    /**
     * Keeps the session only if the source is still OPEN, then starts the repeating request; a
     * session configured after a close is closed.
     */
    private void onSessionConfigured(CameraCaptureSession session) {
        synchronized (CameraSource.this) {
            if (state == State.OPEN) {
                captureSession = session;
                restartCapturingLocked();
            } else {
                session.close();
            }
        }

    }

    /**
     * device, captureBuilder and captureSession are used under the monitor; device is non-null
     * from onCameraOpened until safelyCloseDevice.
     */
    private CameraDevice device;
    private CaptureRequest.Builder captureBuilder;
    private CameraCaptureSession captureSession;

    /**
     * Immutable zoom settings. The builder rejects factors below 1.0; a NaN passes that
     * comparison, and setOptions then rejects it as not finite.
     */
    public final static class Options {
        private Options(float zoomFactor) {
            mZoomFactor = zoomFactor;
        }

        public final static class Builder {
            public Builder() {
                mZoomFactor = 1.0f;
            }

            public Builder setZoomFactor(float zoomFactor) {
                if (zoomFactor < 1.0f) {
                    throw new IllegalArgumentException("Zoom factor should be >= 1.0f");
                }
                mZoomFactor = zoomFactor;
                return this;
            }

            public Options build() {
                return new Options(mZoomFactor);
            }

            private float mZoomFactor;
        }

        static Options createDefault() {
            return new Builder().build();
        }

        private final float mZoomFactor;
    }
    /**
     * Reset to the default (zoom 1.0) by each safelyCloseDevice, so a zoom set by setOptions does
     * not survive a close.
     */
    private Options options = Options.createDefault();

    /**
     * Reports camera availability changes to the callback. Logical camera events are forwarded to
     * the physical handlers with a null physical id. An added camera is described through a
     * freshly fetched CameraManager, and cameras that cannot be described are not reported. A
     * removed camera is reported through a minimal descriptor whose urn uses the same "camera:" +
     * id form as getDescriptor.
     */
    static CameraManager.AvailabilityCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback callback) {
        CameraManager.AvailabilityCallback result = new CameraManager.AvailabilityCallback() {
            @Override
            public void onCameraAvailable(String deviceId) {
                onPhysicalCameraAvailable(deviceId, null);
            }

            @Override
            public void onCameraUnavailable(String deviceId) {
                onPhysicalCameraUnavailable(deviceId, null);
            }

            @Override
            public void onPhysicalCameraAvailable (String deviceId, String physicalDeviceId)
            {
                CameraManager newCameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
                Descriptor descriptor = describeCamera(deviceId, newCameraManager);
                if (descriptor != null) {
                    callback.devicesAdded(new Descriptor[]{descriptor});
                }
            }

            @Override
            public void onPhysicalCameraUnavailable (String deviceId, String physicalDeviceId)
            {
                Descriptor dev = new Descriptor();
                dev.deviceId = deviceId;
                dev.urn = "camera:" + dev.deviceId;
                dev.type = Device.Descriptor.DeviceType.CAMERA;
                callback.devicesRemoved(new Descriptor[] { dev });            }
        };
        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        cameraManager.registerAvailabilityCallback(result, handler);
        return result;
    }

    static void unregisterDeviceListener(Context context, CameraManager.AvailabilityCallback callback) {
        ((CameraManager)context.getSystemService(Context.CAMERA_SERVICE))
                .unregisterAvailabilityCallback(callback);
    }

    static Descriptor describeCamera(String deviceId, CameraManager cameraManager) {
        return CameraSource.getDescriptor(deviceId, cameraManager);
    }

    /**
     * Describes every camera id the manager reports, skipping ids whose descriptor is null. The
     * missing external-camera feature only causes a warning; no ids are filtered.
     * CameraAccessException from getCameraIdList propagates to the caller.
     */
    static Descriptor[] getCameraDevices(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        PackageManager packageManager = context.getPackageManager();

        // A null PackageManager skips the feature check entirely.
        if (packageManager != null && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_EXTERNAL)) {
            Logging.w("External cameras are not supported on this device, not listing USB devices");
        }
        String[] cameraIds = manager.getCameraIdList();
        ArrayList<Descriptor> devices = new ArrayList<Descriptor>();
        for (String cameraId : cameraIds) {
            Descriptor device = getDescriptor(cameraId, manager);
            if (null != device) {
                devices.add(device);
            }
        }
        return devices.toArray(new Descriptor[0]);
    }

    /**
     * A maximum zoom factor of 0 means no digital zoom; zoom counts as supported only above 1.0.
     */
    public final static class Capabilities {
        Capabilities(float maxZoomFactor) {
            mMaxZoomFactor = maxZoomFactor;
        }

        public float getMaxZoomFactor() {
            return mMaxZoomFactor;
        }
        public boolean isZoomSupported() {
            return getMaxZoomFactor() > 1.0f;
        }

        private final float mMaxZoomFactor;
    }
    /**
     * Computed once and cached under the monitor. It needs both the active array size and a max
     * digital zoom above 1.0; otherwise the cached maximum is 0.
     */
    public Capabilities getCapabilities() {
        synchronized (CameraSource.this) {
            if (mCapabilities == null) {
                final float kNoZoomValue = 0.0f;
                final float kMinZoomFactor = 1.0f;
                float tempMaxZoomFactor = kNoZoomValue;
                CameraCharacteristics characteristics = deviceDescriptor.cameraCharacteristics;
                Rect size = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (size != null) {
                    Float maxZoomFactor = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                    if (maxZoomFactor != null && maxZoomFactor > kMinZoomFactor) {
                        tempMaxZoomFactor = maxZoomFactor;
                    }
                }
                mCapabilities = new Capabilities(tempMaxZoomFactor);
            }
            return mCapabilities;
        }
    }

    /**
     * Fps and applied zoom of the repeating request last started; null means no request is
     * running.
     */
    private static class CurrentCapture {
        CurrentCapture(int fps, float zoomFactor) {
            this.fps = fps;
            this.zoomFactor = zoomFactor;
        }
        final int fps;
        final float zoomFactor;
    }
    private CurrentCapture mCurrentCapture;
    /**
     * Requested capture frame rate and size. They start at the 30 fps 1920x1080 defaults and are
     * replaced by setStageCaptureParameters.
     */
    private int mCaptureFrameRate = DEFAULT_CAPTURE_FRAME_RATE;
    private int mCaptureWidth = DEFAULT_CAPTURE_WIDTH;
    private int mCaptureHeight = DEFAULT_CAPTURE_HEIGHT;
    private boolean mCaptureIsForStages = false;
    private Capabilities mCapabilities;

    /**
     * Only fps and zoom are compared. Size is left out because the surface size is fixed when the
     * surface is created. The zoom is compared with the factor actually applied, so a zoom that
     * could not be applied is retried.
     */
    private boolean isChangedCurrentCapture() {
        if (mCurrentCapture == null) {
            return true;
        }
        if (mCurrentCapture.fps != mCaptureFrameRate ||
                mCurrentCapture.zoomFactor != options.mZoomFactor) {
            return true;
        }
        return false;
    }

    /**
     * Caller must hold the monitor and have a non-null captureBuilder and captureSession. An exact
     * fps range is used if one exists; otherwise the fallback search below runs.
     */
    private void restartCapturingLocked() {
        try {
            captureBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            CameraCharacteristics characteristics = deviceDescriptor.cameraCharacteristics;
            Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges == null) {
                Logging.w("CameraSource: fps ranges is null");
                return;
            }
            Range<Integer> best = null;
            // Try to find the exact match
            for (Range<Integer> range : ranges)
            {
                // Both bounds are unboxed for the comparison, so only a fixed range [fps, fps]
                // matches here.
                if (range.getLower() == mCaptureFrameRate && range.getUpper() == mCaptureFrameRate)
                {
                    best = range;
                    break;
                }
            }
            if (best == null) {
                // Otherwise fall back to the widest range with the highest upper bound
                best = new Range<>(mCaptureFrameRate, mCaptureFrameRate);
                for (Range<Integer> range : ranges) {
                    if (Math.abs(range.getUpper() - range.getLower()) >= Math.abs(best.getUpper() - best.getLower()) &&
                            range.getUpper() >= best.getUpper()) {
                        best = range;
                    }
                }
            }
            captureBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, best);
            boolean isSetZoom = false;
            float updatedZoomFactor = 1.0f;
            // The zoom path runs when a zoom is requested, or when the previous capture was
            // zoomed, so going back to 1.0 restores the full sensor crop.
            if (options.mZoomFactor > 1.0f ||
                    (mCurrentCapture != null && mCurrentCapture.zoomFactor > 1.0f)) {
                Rect size = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (size != null) {
                    // The crop uses the active array's width and height with its origin moved to
                    // 0,0.
                    Rect sensorSize = new Rect(0, 0, size.right - size.left, size.bottom - size.top);
                    if (options.mZoomFactor > 1.0f) {
                        Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                        if (maxDigitalZoom != null && maxDigitalZoom > 1.0f &&
                                maxDigitalZoom >= options.mZoomFactor) {
                            isSetZoom = true;
                            // Centred crop of size sensor/zoom. Example: a 4000x3000 array at zoom
                            // 2 gives centre (2000,1500) and deltas (1000,750), so the crop is
                            // (1000,750)-(3000,2250). adjustForSurfaceSize then trims it to
                            // 2000x1125 for a 16:9 surface.
                            int centerX = sensorSize.width() / 2;
                            int centerY = sensorSize.height() / 2;
                            int deltaX = (int) ((0.5f * sensorSize.width()) / options.mZoomFactor);
                            int deltaY = (int) ((0.5f * sensorSize.height()) / options.mZoomFactor);

                            final Rect crop = new Rect(
                                    Math.max(sensorSize.left, centerX - deltaX), Math.max(sensorSize.top, centerY - deltaY),
                                    Math.min(sensorSize.right, centerX + deltaX), Math.min(sensorSize.bottom, centerY + deltaY));

                            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, adjustForSurfaceSize(crop));

                            updatedZoomFactor = options.mZoomFactor;
                        }
                    } else {
                        // Going back to no zoom requests the full sensor, while the recorded zoom
                        // stays 1.0.
                        isSetZoom = true;
                        captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, sensorSize);
                    }
                }
                // Reached when the active array size is missing, or the requested zoom exceeds the
                // camera's maximum; capture still starts at zoom 1.0.
                if (!isSetZoom) {
                    Logging.w(String.format(Locale.US,
                            "CameraSource: could not set zoom factor to %f",
                            options.mZoomFactor));
                }
            }
            Logging.d(String.format(Locale.US,
                    "CameraSource: starting capture using zoom %f, fps range %d -> %d",
                    updatedZoomFactor, best.getLower(), best.getUpper()));
            // The repeating request has no capture listener and runs on mediaHandler.
            // mCurrentCapture is updated only if this call does not throw.
            captureSession.setRepeatingRequest(captureBuilder.build(), null, mediaHandler);
            mCurrentCapture = new CurrentCapture(mCaptureFrameRate, updatedZoomFactor);
        } catch (CameraAccessException e) {
            Logging.e("Exception", e);
        }
    }

    /**
     * Clears the session, capture record and options, and marks the source CLOSED; all of this
     * happens only when a device was open. The native surface must be destroyed on the media
     * looper. Off that thread the destroy is posted, and it runs only if the state is then CLOSED
     * or OPENING, so a source reopened to OPEN keeps its surface.
     */
    private synchronized void safelyCloseDevice() {
        captureSession = null;
        mCurrentCapture = null;
        options = Options.createDefault();
        setStateLocked(State.CLOSED);
        if (device != null) {
            device.close();
            device = null;

            if (Looper.myLooper() == mediaHandler.getLooper()) {
                destroyInputSurface(this.handle);
            } else {
                mediaHandler.post(() -> {
                    synchronized (CameraSource.this) {
                        if (this.state == State.CLOSED || this.state == State.OPENING) {
                            destroyInputSurface(this.handle);
                        }
                    }
                });
            }
        }
    }

    private native void setHandsetRotation(long ptr, float rotation);

    private void setStateLocked(State state) {
        Logging.d("CameraSource Old state=" + this.state + ",newState=" + state);
        this.state = state;
    }

    /**
     * The base class is invalidated first, then the camera is closed.
     */
    @Override
    void invalidate() {
        super.invalidate();

        safelyCloseDevice();
    }

    @Override
    synchronized void open() throws Exception {
        Logging.w("Opening Camera: " + deviceDescriptor.friendlyName + ". Existing previews for other cameras will not display video until their corresponding cameras are opened.");
        if (state == State.OPEN || state == State.OPENING)
            return;

        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        try {
            cameraManager.openCamera(deviceDescriptor.deviceId, cameraStateCallback, mediaHandler);
            setStateLocked(State.OPENING);
        } catch (Exception e){
            Logging.w("Exception encountered opening camera: " + e);
            throw e;
        }
    }

    /**
     * Validation runs outside the lock; getCapabilities takes the monitor itself. With no
     * configured session the options are only stored, and a session configured later starts with
     * them; any close resets them.
     */
    public void setOptions(Options options) throws IllegalArgumentException {
        if (!Float.isFinite(options.mZoomFactor)) {
            throw new IllegalArgumentException("CameraSource: zoom factor is not a valid number");
        }
        if (options.mZoomFactor < 1.0f) {
            throw new IllegalArgumentException(String.format(Locale.US,
                    "CameraSource: zoom factor %f is less than 1.0f this is not valid",
                    options.mZoomFactor));
        }
        if (options.mZoomFactor > 1.0f) {
            Capabilities capabilities = getCapabilities();
            if (!capabilities.isZoomSupported()) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "CameraSource: zoom to %f requested but the camera does not support zoom",
                        options.mZoomFactor));
            }
            if (options.mZoomFactor > capabilities.getMaxZoomFactor()) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "CameraSource: zoom to %f requested but the camera only supports zoom to %f",
                        options.mZoomFactor, capabilities.getMaxZoomFactor()));
            }
        }
        synchronized (CameraSource.this) {
            this.options = options;
            if (state == State.OPEN && captureSession != null) {
                if (isChangedCurrentCapture()) {
                    restartCapturingLocked();
                }
            }
        }
    }

    @Override
    public synchronized void setRotation(float rotation) {
        setHandsetRotation(getHandle(), rotation);
    }

    /**
     * Resets to a floor of 10 fps at 1280x720, then raises it with each stage request. Example:
     * (15, 1920x1080) and (30, 640x360) give 30 fps at 1920x1080. Capture restarts only for fps or
     * zoom changes; a new size applies only after the surface is recreated.
     */
    void setStageCaptureParameters(int fps1, Vec2 size1, int fps2, Vec2 size2) {
        // Lowest common denominator
        mCaptureFrameRate = 10;
        mCaptureWidth = 1280;
        mCaptureHeight = 720;
        mCaptureIsForStages = true;

        applyStageCaptureParameters(fps1, size1);
        applyStageCaptureParameters(fps2, size2);

        synchronized (CameraSource.this) {
            if (state == State.OPEN && captureSession != null) {
                if (isChangedCurrentCapture()) {
                    restartCapturingLocked();
                }
            }
        }
    }

    /**
     * CLOSED → OPENING in open(), OPENING → OPEN in onCameraOpened, and back to CLOSED in
     * safelyCloseDevice.
     */
    private enum State {
        CLOSED,
        OPENING,
        OPEN
    }

    /**
     * Defaults used for non-stage capture and for the size shown in descriptors.
     */
    private final static int DEFAULT_CAPTURE_FRAME_RATE = 30;
    private final static int DEFAULT_CAPTURE_WIDTH = 1920;
    private final static int DEFAULT_CAPTURE_HEIGHT = 1080;
}
