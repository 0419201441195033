package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A {@link Session} manages the devices of a live broadcast.
 * Attach {@link Device} implementations to a session to mix content with its {@link Mixer}.
 *
 * This class is abstract
 * {@link #release()} must be called to free associated resources
 */
@SuppressWarnings("WeakerAccess")
abstract class Session {
    /**
     * @exclude
     */
    abstract static class SessionListener {
        /**
         * This event is sent to inform the client of all common and critical {@link BroadcastException}
         * @param exception The error that occurred.
         */
        public abstract void onError(BroadcastException exception);

        /**
         * This event is sent to inform the client of audio statistics.
         */
        public void onAudioStats(double rms, double peak) {}

        /**
         * This event is sent to inform the client of any device added to the system.
         * @param descriptor The device identifier of the added device
         */
        public void onDeviceAdded(Device.Descriptor descriptor) {}

        /**
         * This event is sent to inform the client of any device removed from the system.
         * @param descriptor The device identifier of the removed device
         */
        public void onDeviceRemoved(Device.Descriptor descriptor) {}

        /**
         * @exclude
         */
        public void onAnalyticsEvent(String name, String data) {}
    }

    /**
     * Runs op on the main thread once all device changes queued so far have been processed.
     * @param op the logic to be executed on the main thread
     */
    public void awaitDeviceChanges(Runnable op) {
        checkCurrentThread();
        if(this.isReleased) {
            Logging.w("Session: awaitDevice - session has already been released");
            return;
        }

        // The executor has a single thread, so this task runs only after every device change
        // submitted before it, and only then is op posted to the main thread.
        this.executor.submit(() -> mainHandler.post(op));
    }

    /**
     * Lists the devices available on this system.
     * @param context the context used to query the devices
     * @return the descriptors of the available devices
     */
    public static Device.Descriptor[] listAvailableDevices(Context context) {
        return Device.listAvailableDevices(context);
    }

    /**
     * This method will asynchronously stop the session and release all associated resources
     */
    public void release() {
        checkCurrentThread();
        // Calling release() more than once does nothing after the first call.
        if(this.isReleased) return;

        Logging.d("Session: release");
        // This is set before any teardown so that later API calls return early, and so that
        // executor tasks queued earlier see it when they run and skip their work.
        this.isReleased = true;
        this.orientationManager.release();

        if(this.cameraDeviceCallback != null) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            this.cameraDeviceCallback = null;
        }
        if(this.audioDeviceCallback != null) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            this.audioDeviceCallback = null;
        }
        this.mixer.release();

        // The teardown goes straight to the executor rather than through submitToExecutor, because
        // that helper would drop it now that isReleased is true. Device attach and detach tasks
        // queued before this point check isReleased and do nothing.
        executor.submit(()->{
            synchronized (this) {
                for(Iterator<Device> it = attachedDevices.iterator(); it.hasNext(); ) {
                    Device device = it.next();
                    detachDeviceImpl(getHandle(), device);
                    it.remove();
                }
            }

            // A handle of 0 means there is no native session, so releaseImpl is called at most
            // once.
            if(this.handle != 0) {
                releaseImpl(this.handle);
                this.handle = 0;
            }

            unbindService();
            // This runs on the executor thread, which setListener allows through
            // checkCurrentThread(true).
            this.setListener(null);
            // This comes last so the tasks above can finish. After shutdown the executor accepts
            // no more tasks.
            this.executor.shutdown();
        });
    }

    abstract void releaseImpl(long handle); // platform abstraction

    /**
     * @exclude
     * @return the native session handle
     */
    long getHandle() {
        return this.handle;
    }

    /**
     * @exclude
     * Returns whether a device with the descriptor's urn is attached.
     */
    boolean hasAttachedDevice(Device.Descriptor descriptor) {
        // This takes the same lock as the code that changes attachedDevices, so it can be called
        // from the executor.
        synchronized (this) {
            for(Device device : this.attachedDevices) {
                if(device.getDescriptor().urn.equals(descriptor.urn)) return true;
            }
        }
        return false;
    }

    void initDeviceCallbacks() {
        this.cameraDeviceCallback = CameraSource.registerDeviceListener(context, mainHandler, devicesChangedCallback);
        this.audioDeviceCallback = AudioSource.registerDeviceListener(context, mainHandler, devicesChangedCallback);
    }

    /**
     * This method will initialize the mixer
     */
    void initMixer() {
        // The mixer is given the session's thread check, so its calls follow the same thread rule
        // as the session.
        this.mixer = new Mixer(this.handle,this::checkCurrentThread);
    }

    // Static bridges to the native capture source factories, used by the service connection.
    static Device createScreenCaptureDevice(Session session, long handle, Context context, MediaProjection projection) {
        return session.createScreenCaptureSource(handle, context, projection);
    }

    static AudioDevice createSystemAudioDevice(Session session, long handle, Context context, MediaProjection projection) {
        return session.createSystemAudioSource(handle, context, projection);
    }

    /**
     * @exclude
     * Applies the rotation when the device follows configuration changes.
     */
    static void setHandsetRotation(ImageDevice device, float rotation) {
        if(device.willRotateOnConfigurationChanges()) {
            device.setRotation(rotation);
        }
    }

    void setListener(SessionListener listener) {
        checkCurrentThread(true);
        this.listener = listener;
    }

    protected native boolean isReady(long handle);
    private native Device attachDeviceDescriptorImpl(long handle, Device.Descriptor descriptor, Context context, boolean attachDefaultMic);
    private native void attachDeviceImpl(long handle, Device device, Context context, boolean attachDefaultMic);
    private native void detachDeviceImpl(long handle, Device device);
    private native ImagePreviewSurfaceView getPreviewSurfaceView(long handle, Context context, int aspectMode);
    private native ImagePreviewView getPreviewTextureView(long handle, Context context, int canvasWidth, int canvasHeight, int aspectMode);
    private native Device createScreenCaptureSource(long handle, Context context, MediaProjection projection);
    private native AudioDevice createSystemAudioSource(long handle, Context context, MediaProjection projection);
    private native Device createImageInputSource(long handle, Context context);
    private native Device createAudioInputSource(long handle);
    private native void setLogLevel(long handle, String logLevel);
    private native String getSessionId(long handle);

    final ArrayList<Device> attachedDevices;
    CameraManager.AvailabilityCallback cameraDeviceCallback;
    AudioDeviceCallback audioDeviceCallback;
    final DevicesChangedCallback devicesChangedCallback = new DevicesChangedCallback() {
        @Override
        public void devicesAdded(Device.Descriptor[] newDescriptors) {
            for(Device.Descriptor descriptor : newDescriptors) {
                // Only Bluetooth microphones get the extra Bluetooth handling. Every device is
                // still passed to the listener.
                if((descriptor.position == Device.Descriptor.Position.BLUETOOTH) &&
                        (descriptor.type == Device.Descriptor.DeviceType.MICROPHONE)) {
                    Bluetooth.onNewBluetoothDeviceDiscovered(context, descriptor);
                }

                // The listener is read once into a local, so the null check and the call see the
                // same value even if setListener runs in between.
                SessionListener listener = Session.this.listener;
                if(listener != null) listener.onDeviceAdded(descriptor);
            }
        }

        @Override
        public void devicesRemoved(Device.Descriptor[] removedDevices) {
            for(Device.Descriptor descriptor : removedDevices) {
                if((descriptor.position == Device.Descriptor.Position.BLUETOOTH) &&
                        (descriptor.type == Device.Descriptor.DeviceType.MICROPHONE)) {
                    Bluetooth.onBluetoothDeviceDisconnected(context, descriptor);
                }

                SessionListener listener = Session.this.listener;
                if(listener != null) listener.onDeviceRemoved(descriptor);
            }
        }
    };

    final Context context;
    SessionListener listener;
    long handle = 0;
    Mixer mixer;
    boolean isReleased;
    final ExecutorService executor;
    private final OrientationManager orientationManager;
    private final Map<String, Releasable> customSources = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TypedLambda<List<Device>> onSystemCaptureServiceCreated;
    Notification systemCaptureNotification;
    Intent systemCapturePermissionGranted;
    ISystemCaptureService systemCaptureService;
    boolean systemCaptureServiceBound;

    final long targetThreadId;
    long executorThreadId;

    /**
     * @exclude
     * Runs op on the session executor unless the session has been released.
     */
    private void submitToExecutor(Runnable op) {
        if(this.isReleased) return;
        this.executor.submit(() -> {
            // This is checked again because release() may run between the submit and the moment
            // the task starts.
            if(this.isReleased) return;
            op.run();
        });
    }

    /**
     * Reports an error when called from a thread other than the one that created the session.
     */
    synchronized void checkCurrentThread() {
        checkCurrentThread(false);
    }

    /**
     * The executor thread id is accepted only when allowExecutorThread is true. When a listener is
     * set, a wrong-thread call is reported to it and the caller goes on running. Without a
     * listener, the exception is thrown.
     */
    synchronized void checkCurrentThread(boolean allowExecutorThread) {
        long id = Thread.currentThread().getId();
        // executorThreadId is 0 until the executor creates its thread, so before the first submit
        // only the creating thread passes.
        if(id != this.targetThreadId &&
                (! allowExecutorThread || id != this.executorThreadId)
        ) {
            BroadcastException exception =  new BroadcastException("BroadcastSession", ErrorType.ERROR_WRONG_THREAD, 0, "Broadcast API called from a thread other than the one it was created on", true);
            SessionListener listener = this.listener;
            if(listener != null) {
                listener.onError(exception);
            } else {
                throw exception;
            }
        }
    }

    Session(Context context, SessionListener listener) {
        this.context = context;
        this.listener = listener;
        this.attachedDevices = new ArrayList<>();
        // The orientation callback holds the session lock while it walks attachedDevices. The list
        // is changed only under the same lock, so rotations never see a half-updated list.
        this.orientationManager = new OrientationManager(context, (angle -> {
            synchronized (this) {
                float rotation = angle.floatValue();
                for (Device device : this.attachedDevices) {
                    if (device instanceof ImageDevice) {
                        setHandsetRotation((ImageDevice) device, rotation);
                    }
                }
            }
        }));

        // The thread that constructs the session becomes the only thread allowed to make most API
        // calls.
        this.targetThreadId = Thread.currentThread().getId();

        // The thread factory records the id of the executor thread so that checkCurrentThread can
        // recognise it.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "IVS-Session");
            this.executorThreadId = thread.getId();
            return thread;
        });
    }

    /**
     *  Attaches the device described by the given Descriptor to the Session.
     *  This variant of the method allows the user to supply a callback, which is run on the main thread after the device has been attached.
     * @param descriptor The configuration of the device to attach.
     * @param op A callback that receives the attached device.
     */
    public void attachDevice(Device.Descriptor descriptor, TypedLambda<Device> op) {
        attachDevice(descriptor, true, op);
    }

    /**
     * Method to attach a device with the user-passed configuration.
     * @param descriptor Indicates which device to attach.
     */
    public void attachDevice(Device.Descriptor descriptor) {
        attachDevice(descriptor, null);
    }

    /**
     * @exclude
     * Variant of attachDevice whose flag is passed on to the native attach call.
     */
    public void attachDevice(Device.Descriptor descriptor, boolean attachDefaultMic, TypedLambda<Device> op) {
        checkCurrentThread();
        if(!descriptor.isValid()) {
            throw new BroadcastException("BroadcastSession",ErrorType.ERROR_INVALID_STATE, 0, "DeviceDescriptor is not in a valid state", false);
        }

        if(!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s)", descriptor.deviceId));
        submitToExecutor(() -> {
            // The duplicate check runs on the executor, so it also sees devices attached by
            // earlier queued tasks. Devices are matched by urn.
            if(hasAttachedDevice(descriptor)) {
                Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s) is already attached", descriptor.deviceId));
                return;
            }

            // A null result means the native attach failed. It is reported to the listener, and op
            // is never called.
            Device device = attachDeviceDescriptorImpl(getHandle(), descriptor, context, attachDefaultMic);
            if(device != null) {
                addAttachedDevice(device);

                if(descriptor.type == Device.Descriptor.DeviceType.MICROPHONE && descriptor.position == Device.Descriptor.Position.BLUETOOTH) {
                    Bluetooth.onBluetoothDeviceActivated(context, device);
                }

                if(device instanceof ImageDevice) {
                    // A newly attached image device gets the current orientation at once instead
                    // of waiting for the next orientation change.
                    setHandsetRotation((ImageDevice)device, (float) this.orientationManager.getCurrentOrientation());
                }

                // op is only posted after the device has been added to attachedDevices, so
                // listAttachedDevices already includes it when op runs.
                if(op != null) {
                    // Run on main thread.
                    mainHandler.post(()-> op.op(device));
                }
            } else {
                Logging.e("Failed to attach device " + descriptor.deviceId);
                SessionListener listener = this.listener;
                if(listener != null) {
                    listener.onError(new BroadcastException("BroadcastSession",ErrorType.ERROR, 0, "Failed to attach device " + descriptor.deviceId, false));
                }
            }
        });
    }

    /**
     * Method to attach a device with the user-passed configuration.
     * @param device Indicates which device to attach.
     */
    public void attachDevice(Device device) {
        checkCurrentThread();
        if(!device.isValid()) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE,0,  "Device is not in a valid state", false);
        }

        if(!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s)", device.getDescriptor().deviceId));
        submitToExecutor(() -> {
            if(hasAttachedDevice(device.getDescriptor())) {
                Logging.d(String.format(Locale.US, "Session: attachDevice(deviceId=%s) is already attached", device.getDescriptor().deviceId));
                return;  // Nothing to do.
            }

            // This overload passes true for the default-mic flag. It adds the device without
            // checking the result of the native call.
            attachDeviceImpl(this.handle, device, this.context, true);

            addAttachedDevice(device);

            if(device instanceof ImageDevice) {
                setHandsetRotation((ImageDevice)device, (float) this.orientationManager.getCurrentOrientation());
            }
        });
    }

    /**
     * Detaches the attached device matching the descriptor's id and type, releasing it if it is a custom source.
     * @param descriptor Indicates which device to detach.
     */
    public void detachDevice(Device.Descriptor descriptor) {
        checkCurrentThread();
        Logging.d(String.format(Locale.US, "Session: detachDevice(deviceId=%s)", descriptor.deviceId));
        submitToExecutor(() -> {
            synchronized (this) {
                for(Iterator<Device> it = this.attachedDevices.iterator(); it.hasNext(); ) {
                    Device currentDevice = it.next();
                    Device.Descriptor currentDescriptor = currentDevice.getDescriptor();
                    // A device matches only when both deviceId and type match. Only the first
                    // match is detached because of the break.
                    if (descriptor.deviceId.equals(currentDescriptor.deviceId) && descriptor.type == currentDescriptor.type) {
                        // Screen sources are invalidated before the native detach.
                        if(currentDevice instanceof ScreenSource) currentDevice.invalidate();

                        detachDeviceImpl(this.getHandle(), currentDevice);

                        it.remove();

                        // Custom sources made by createAudioInputSource or createImageInputSource
                        // are released once they are detached.
                        if(this.customSources.containsKey(currentDevice.getDescriptor().urn)) {
                            Releasable customSource = this.customSources.get(currentDevice.getDescriptor().urn);
                            if(customSource != null) customSource.release();
                        }
                        break;
                    }
                }
            }
        });
    }

    /**
     * Detaches the given device.
     * @param device The device to detach
     */
    public void detachDevice(Device device) {
        checkCurrentThread();
        detachDevice(device.getDescriptor());
    }

    /**
     * Replaces the attached device matching descriptor with the device described by newDescriptor, keeping its mixer binding.
     * @param descriptor The device to detach
     * @param newDescriptor The device to attach in its place
     * @param op Will be called with the device that replaces the old one.
     */
    public void exchangeDevices(Device.Descriptor descriptor, Device.Descriptor newDescriptor, TypedLambda<Device> op) {
        checkCurrentThread();
        // listAttachedDevices returns a copy, so the loop is not affected by changes made by the
        // executor.
        for (Device device : this.listAttachedDevices()) {
            if(device.getDescriptor().urn.equals(descriptor.urn)){
                exchangeDevices(device, newDescriptor, op);
                return;
            }
        }

        // When no attached device has the descriptor's urn, an exception is thrown and nothing is
        // queued.
        throw new BroadcastException("Session",ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached", false);
    }

    /**
     * This will return a reference to an {@link ImagePreviewSurfaceView} that renders user-defined previews on the mixer
     * The aspect mode is fit unless specified using an overload.
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView() {
        checkCurrentThread(true);
        return getPreviewSurfaceView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * This will return a reference to an {@link ImagePreviewSurfaceView} that renders user-defined previews on the mixer.
     * @param aspectMode The preview's aspect mode compared to the Session's canvas size.
     */
    public ImagePreviewSurfaceView getPreviewSurfaceView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        ImagePreviewSurfaceView view = getPreviewSurfaceView(this.handle, this.context, aspectMode.value);
        if(view == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }

        return view;
    }

    /**
     * This will return a reference to an {@link ImagePreviewView} that is used to preview the content rendered on the mixer.
     * Use the resulting interface to access the underlying view.
     * The aspect mode is fit unless specified using an overload.
     */
    public ImagePreviewView getPreviewTextureView() {
        checkCurrentThread(true);
        return getPreviewTextureView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * This will return a reference to an {@link ImagePreviewView} that is used to preview the content rendered on the mixer.
     * Use the resulting interface to access the underlying view.
     * @param aspectMode The preview's aspect mode compared to the Session's canvas size.
     */
    public ImagePreviewView getPreviewTextureView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        // Clamp the texture dimensions to the screen size, at most 2048.
        final int maxTextureDim = 2048;
        int texWidth = Math.min(dm.widthPixels, maxTextureDim);
        int texHeight = Math.min(dm.heightPixels, maxTextureDim);

        ImagePreviewView view = getPreviewTextureView(this.handle, this.context, texWidth, texHeight, aspectMode.value);
        if(view == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to get preview view", false);
        }

        return view;
    }

    /**
     * A convenience method for getting the texture-based preview view.
     * Use the resulting interface to access the underlying view.
     * @param aspectMode The preview's aspect mode compared to the Session's canvas size.
     */
    public ImagePreviewView getPreviewView(BroadcastConfiguration.AspectMode aspectMode) {
        checkCurrentThread(true);
        return getPreviewTextureView(aspectMode);
    }

    /**
     * A convenience method for getting the texture-based preview view.
     * Use the resulting interface to access the underlying view.
     * The aspect mode is fit unless specified using an overload.
     */
    public ImagePreviewView getPreviewView() {
        checkCurrentThread(true);
        return getPreviewView(BroadcastConfiguration.AspectMode.FIT);
    }

    /**
     * @exclude
     * Replaces oldDevice with the device described by newDescriptor, keeping its mixer binding.
     */
    public void exchangeDevices(Device oldDevice, Device.Descriptor newDescriptor, TypedLambda<Device> op) {
        checkCurrentThread();
        // An exchange needs both devices to be of the same type. It is checked before anything is
        // detached.
        if(oldDevice.getDescriptor().type != newDescriptor.type) {
            throw new BroadcastException("Session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device types must match",false);
        }

        if(!isReady(this.getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        Logging.d(String.format(Locale.US, "Session: exchangeDevices(old=%s, new=%s)", oldDevice.getDescriptor().deviceId, newDescriptor.deviceId));

        for (Device device : this.listAttachedDevices()) {
            if(device.getDescriptor().urn.equals(oldDevice.getDescriptor().urn)) {
                // The binding is read now, while the old device is still attached, because the
                // detach below is queued on the executor and will remove it.
                String binding = getMixer().getDeviceBinding(oldDevice);
                detachDevice(oldDevice);
                // The detach and attach are queued in this order on the single executor thread, so
                // the old device is gone before the new one is attached. The new one is attached
                // with the default-mic flag set to false. The callback runs on the main thread.
                attachDevice(newDescriptor, false, (newDevice)->{
                    // A null binding means the old device was not bound in the mixer, so the new
                    // device is left unbound.
                    if(binding != null){
                        getMixer().bind(newDevice, binding);
                    }
                    if(op != null) op.op(newDevice);
                });
                return;
            }
        }
        throw new BroadcastException("session", ErrorType.ERROR_INVALID_PARAMETER, 0, "Device not attached",false);
    }

    /**
     * Create an {@link AudioDevice} capable of taking in user input of PCM audio samples
     *
     * @param numChannels The number of desired channels
     * @param sampleRate The desired sample rate
     * @param format The desired format
     * @return A valid instance if there were no issues
     */
    public AudioDevice createAudioInputSource(final int numChannels, final BroadcastConfiguration.AudioSampleRate sampleRate, final AudioDevice.Format format) {
        checkCurrentThread();
        Logging.d(String.format(Locale.US, "Session: createAudioInputSource(channels=%d, sampleRate=%d, format=%s)", numChannels, sampleRate.value, format));
        // A null result from the native factory is reported as "Not ready", because this method
        // does not call isReady first.
        CustomAudioSource device = (CustomAudioSource)createAudioInputSource(this.handle);
        if(device == null){
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        synchronized (this) {
            // The source is recorded by urn so that detachDevice can release it later.
            customSources.put(device.getDescriptor().urn, device);
        }

        // The source is configured before it is added to attachedDevices, and it is added straight
        // away on the calling thread rather than through the executor.
        device.configure(numChannels, sampleRate, format);
        addAttachedDevice(device);
        return device;
    }

    /**
     * Create a {@link SurfaceSource} that can be used to output Images to
     * @return A valid instance if there were no issues.
     */
    public SurfaceSource createImageInputSource() {
        checkCurrentThread();
        if(!isReady(getHandle())) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        Logging.d("Session: createImageInputSource");
        CustomImageSource device = (CustomImageSource)createImageInputSource(this.handle, this.context);
        if(device == null){
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to create image input source", false);
        }

        synchronized (this) {
            this.customSources.put(device.getDescriptor().urn, device);
        }
        addAttachedDevice(device);
        return device;
    }

    /**
     * @exclude
     * Adds a non-null device to the attached devices.
     */
    synchronized void addAttachedDevice(final Device device) {
        if(device != null) {
            this.attachedDevices.add(device);
        }
    }

    /**
     * @exclude
     * Creates the screen and system audio capture sources once the capture service is bound.
     */
    final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ISystemCaptureService service = (ISystemCaptureService)binder;
            systemCaptureService = service;
            // The service is prepared with the session and notification before the projection is
            // built from its context.
            service.prepare(Session.this, systemCaptureNotification);

            Context context = service.getContext();
            // The projection is made from the permission intent saved by
            // createSystemCaptureSources.
            MediaProjection projection = new MediaProjection(systemCapturePermissionGranted, context);
            ArrayList<Device> devices = new ArrayList<>(1);

            // The screen and audio sources are created separately. A failure of one does not stop
            // the other, so the callback may get zero, one or two devices. When no listener is
            // set, a failure throws out of the connection callback instead.
            Device screenDevice = createScreenCaptureDevice(Session.this, getHandle(), Session.this.context, projection);
            if(screenDevice != null) {
                devices.add(screenDevice);
            } else {
                BroadcastException exception =  new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to create screen capture source", false);
                SessionListener listener = Session.this.listener;
                if(listener != null) {
                    listener.onError(exception);
                } else {
                    throw exception;
                }
            }

            AudioDevice audioDevice = createSystemAudioDevice(Session.this, getHandle(), Session.this.context, projection);
            if(audioDevice != null) {
                devices.add(audioDevice);
            } else {
                BroadcastException exception =  new BroadcastException("BroadcastSession", ErrorType.ERROR, 0, "Failed to create audio capture source", false);
                SessionListener listener = Session.this.listener;
                if(listener != null) {
                    listener.onError(exception);
                } else {
                    throw exception;
                }
            }

            for (Device device: devices) {
                addAttachedDevice(device);
            }

            // The projection is released once both sources have been created from it.
            projection.release();

            // The callback is read once into a local so the null check and the call use the same
            // value.
            TypedLambda<List<Device>> callback = Session.this.onSystemCaptureServiceCreated;
            if(callback != null) {
                callback.op(devices);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // When the service disconnects, the saved capture state is cleared; the binding stays
            // until unbindService.
            systemCaptureService = null;
            systemCapturePermissionGranted = null;
            systemCaptureNotification = null;
        }
    };

    /**
     * Binds the given capture service and creates screen and system audio sources from it.
     * @param data The data returned by the user's request to capture the screen.
     * @param systemCaptureServiceClass The service used to capture the screen. This must extend from {@link SystemCaptureService}
     * @param notification The {@link Notification} shown by the capture service; required
     * @param callback A block that receives the list of created {@link Device} instances
     */
    public void createSystemCaptureSources(final Intent data,
                                     final Class<?> systemCaptureServiceClass,
                                     final Notification notification,
                                     final TypedLambda<List<Device>> callback) {
        checkCurrentThread();
        // A null notification is refused before anything is stored or bound.
        if(notification == null) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "Notification required for Android 26 and higher", false);
        } else if(!SystemCaptureService.class.isAssignableFrom(systemCaptureServiceClass)) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "serviceClass must extend from SystemCaptureService", false);
        }

        this.systemCapturePermissionGranted = data;
        this.systemCaptureNotification = notification;
        this.onSystemCaptureServiceCreated = callback;

        Intent intent = new Intent(context, systemCaptureServiceClass);
        // BIND_AUTO_CREATE starts the service if it is not running. The sources are made later, in
        // onServiceConnected.
        systemCaptureServiceBound = context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    /**
     * This method creates a system audio source from the given media projection.
     * @param mediaProjection The projection granted for screen capture.
     * @param callback A block that is run on the main thread and receives an array containing created sources. The array will be empty if some aspect of the source creation failed.
     */
    public void createSystemAudioSource(final android.media.projection.MediaProjection mediaProjection, final TypedLambda<List<Device>> callback) {
        // This runs on the executor and is skipped entirely once the session is released, and then
        // the callback is never called. On failure the callback gets an empty list.
        submitToExecutor(()-> {
            MediaProjection projection = new MediaProjection(mediaProjection);
            ArrayList<Device> result = new ArrayList<>(1);
            AudioDevice device = Session.createSystemAudioDevice(Session.this, Session.this.getHandle(), Session.this.context, projection);
            if(device != null) {
                result.add(device);
                addAttachedDevice(device);
            }

            projection.release();

            // The callback always runs on the main thread, even when result is empty.
            this.mainHandler.post(()-> {
                if(callback != null) callback.op(result);
            });
        });
    }

    /**
     * Creates a high importance notification channel and returns an ongoing notification builder
     * for the capture service that opens the given intent when tapped.
     * @param channelId The id of the notification channel
     * @param channelName The user visible name of the notification channel
     * @param intent The activity intent launched from the notification
     */
    public Notification.Builder createServiceNotificationBuilder(String channelId, String channelName, Intent intent) {
        checkCurrentThread();
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // The request code is 0, and FLAG_IMMUTABLE keeps the pending intent from being filled in
        // by its receiver.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(context, channelId).setSmallIcon(R.drawable.ivs_broadcast_capture_notification_small)
                .setColor(Color.RED).setOngoing(true).setContentIntent(pendingIntent);
    }

    /**
     * Stops system capture by unbinding the capture service.
     */
    public void stopSystemCapture() {
        unbindService();
    }

    /**
     * @exclude
     */
    void unbindService() {
        // It only unbinds while the service is bound, which makes repeated calls and calls from
        // release() harmless.
        if(this.systemCaptureServiceBound) {
            context.unbindService(this.serviceConnection);
            this.systemCaptureServiceBound = false;
            this.systemCaptureService = null;
        }
    }

    /**
     * Sets the logging level used by the broadcast SDK.
     *
     * @param level The desired values for <code>BroadcastConfiguration.LogLevel</code>.
     */
    public void setLogLevel(BroadcastConfiguration.LogLevel level) {
        Logging.setLogLevel(level.systemLogLevel());
        // The native layer gets the level name in lower case, for example "debug" for DEBUG.
        setLogLevel(this.handle, level.toString().toLowerCase(Locale.US));
    }

    /**
     * @return Returns the {@link Mixer} used by the {@link Session}.
     */
    public Mixer getMixer() {
        checkCurrentThread(true);
        return this.mixer;
    }

    /**
     * This methods returns a list of the devices that are attached to the Session.
     *
     * @return A list of the {@link Device} instances that are attached to the Session.
     */
    public synchronized List<Device> listAttachedDevices() {
        checkCurrentThread(true);
        // A copy is returned so callers can iterate while the executor changes the list.
        return new ArrayList<>(this.attachedDevices);
    }

    /**
     * This methods returns the session ID for this broadcast session.
     *
     * @return The session ID string for this broadcast session.
     */
    public String getSessionId() {
        checkCurrentThread();
        return getSessionId(this.getHandle());
    }

    /**
     * This method returns true if the SDK is initialized and ready for use.
     * Calls to other API methods on this class will fail until this method returns true.
     */
    public boolean isReady() {
        checkCurrentThread();
        return isReady(this.getHandle());
    }
}
