/*
 * Enumerates local cameras and microphones through native calls, creates custom audio and image
 * sources, and notifies registered listeners when the set of devices changes. The constructor
 * creates the native handle, takes a baseline device snapshot, and registers audio and camera
 * callbacks. Those callbacks post a rescan onto a main-looper Handler; the rescan compares the new
 * list with the stored snapshot by descriptor urn and reports additions before removals. Listing
 * devices also rebuilds the image-device list under a lock, and the orientation callback reads
 * that list to rotate devices. Device listing and source creation check the native handle and
 * return an empty list or null once release has zeroed it.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceCallback;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The DeviceDiscovery object can be used to enumerate the available local devices
 * (i.e. cameras and microphones)
 * and to create custom CustomImageSources or CustomAudioSources.
 */
public class DeviceDiscovery implements Releasable {
    /**
     * Listener interface for DeviceDiscovery to notify the calling class of new devices
     * available to the system and the removal of existing devices from the system.
     */
    public interface OnDevicesChangedListener {
        /**
         * Runs on the main looper with an unmodifiable, non-empty list of devices whose urn was
         * absent from the previous snapshot.
         */
        void onDevicesAdded(DeviceDiscovery discovery, Collection<Device> devices);

        void onDevicesRemoved(DeviceDiscovery discovery, Collection<Device> devices);
    }

    static {
        // Loads the native library when the class is initialised, before any native method here
        // can run.
        Platform.loadBroadcastLibrary();
    }

    private final Context context;
    /**
     * A value of zero means released, and it is the guard checked by listing, creation and
     * release.
     */
    private long handle = 0;
    private final ArrayList<OnDevicesChangedListener> listenerList;
    /**
     * Baseline for the next comparison, filled by the constructor and replaced by each rescan.
     */
    private final ArrayList<Device> currentDeviceList;
    private final Handler devicesChangedHandler;
    /**
     * A single Runnable instance is kept so that removeCallbacks can find and cancel a pending
     * rescan before a new one is posted.
     */
    private final Runnable devicesChangedRunnable = () -> detectDeviceChanges();
    /**
     * Guards imageDevices, which listLocalDevices replaces and the orientation callback iterates.
     */
    private final Object imageDevicesLock = new Object();
    private List<ImageDevice> imageDevices;
    private final OrientationManager orientationManager;
    /**
     * Kept so release can unregister it; set to null once unregistered.
     */
    AudioDeviceCallback audioDeviceCallback;
    CameraManager.AvailabilityCallback cameraDeviceCallback;

    /**
     * Entry point for the device callbacks; it only schedules a rescan and never diffs inline.
     */
    static void onDeviceChangeDetected(DeviceDiscovery deviceDiscovery) {
        deviceDiscovery.postDetectDeviceChanges();
    }

    private void callDevicesAddedListenerList(Collection<Device> devices) {
        // Iterates a copy so a listener can add or remove listeners during the callback without
        // breaking the loop.
        for (final OnDevicesChangedListener listener : new ArrayList<>(listenerList)) {
            listener.onDevicesAdded(this, devices);
        }
    }

    private void callDevicesRemovedListenerList(Collection<Device> devices) {
        for (final OnDevicesChangedListener listener : new ArrayList<>(listenerList)) {
            listener.onDevicesRemoved(this, devices);
        }
    }

    /**
     * Runs a fresh scan and diffs it against the snapshot by urn. For example, old {A,B} and new
     * {B,C} report added [C] and removed [A], and the snapshot becomes {B,C}. A device with the
     * same urn but a different object counts as unchanged.
     */
    private void detectDeviceChanges() {
        // This aliases the live snapshot rather than copying it; it is read in full before the
        // list is cleared at the end.
        final List<Device> oldDevices = currentDeviceList;
        HashMap<Object, Device> oldDevicesUrn = new HashMap<>();
        for (final Device device : oldDevices) {
            final Device.Descriptor descriptor = device.getDescriptor();
            oldDevicesUrn.put(descriptor.urn, device);
        }

        final List<Device> newDevices = listLocalDevices();
        HashMap<Object, Device> newDevicesUrn = new HashMap<>();
        for (final Device device : newDevices) {
            final Device.Descriptor descriptor = device.getDescriptor();
            newDevicesUrn.put(descriptor.urn, device);
        }

        final ArrayList<Device> addedDevices = new ArrayList<>();
        for (final Device newDevice : newDevices) {
            final Device.Descriptor descriptor = newDevice.getDescriptor();
            // A urn missing from the old map marks the device as added.
            if (oldDevicesUrn.get(descriptor.urn) == null) {
                addedDevices.add(newDevice);
            }
        }

        final ArrayList<Device> removedDevices = new ArrayList<>();
        for (final Device oldDevice : oldDevices) {
            final Device.Descriptor descriptor = oldDevice.getDescriptor();
            if (newDevicesUrn.get(descriptor.urn) == null) {
                removedDevices.add(oldDevice);
            }
        }

        // Listeners are only called for non-empty changes, and additions are reported before
        // removals.
        if (!addedDevices.isEmpty()) {
            callDevicesAddedListenerList(Collections.unmodifiableList(addedDevices));
        }
        if (!removedDevices.isEmpty()) {
            callDevicesRemovedListenerList(Collections.unmodifiableList(removedDevices));
        }

        // The baseline is replaced after notifying, so the next rescan compares against this scan.
        currentDeviceList.clear();
        currentDeviceList.addAll(newDevices);
    }

    private void postDetectDeviceChanges() {
        // Cancelling any pending run first means several callbacks that arrive before the handler
        // runs produce one rescan.
        devicesChangedHandler.removeCallbacks(devicesChangedRunnable);
        devicesChangedHandler.post(devicesChangedRunnable);
    }

    /**
     * Only devices that report rotating on configuration changes take the new rotation; the others
     * keep theirs.
     */
    static void setHandsetRotation(ImageDevice device, float rotation) {
        // Only the handset should rotate based on device orientation changes
        if (device.willRotateOnConfigurationChanges()) {
            device.setRotation(rotation);
        }
    }

    private native long instantiate(Context context);

    private static native Device createImageInputSource(Context context,
                                                        float width,
                                                        float height);

    private static native Device createAudioInputSource();

    private static native Device[] listLocalDevicesImpl(Context context,
                                                        boolean setHandset,
                                                        boolean recordAudioPermissionGranted);

    private native void releaseImpl(long handle);

    /**
     * Adds a listener that will be notified when new devices are added to the system or are removed from the system.
     *
     * @param listener listener implementing the DeviceDiscovery.OnDevicesChangedListener interface.
     */
    public void addOnDevicesChangedListener(OnDevicesChangedListener listener) {
        // Duplicates, judged by equals, are ignored, so each listener is called at most once per
        // event.
        if (!listenerList.contains(listener)) {
            listenerList.add(listener);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("DeviceDiscovery not released, releasing from finalizer");
            }
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Creates a CustomAudioSource object, with the specified number of channels, audio sample rate and format.
     *
     * @param channels   The number of audio channels.
     * @param sampleRate An enum used to initialise the audio of the generated CustomAudioSource object.
     * @param format     The audio format.
     * @return The resulting CustomAudioSource object.
     */
    public CustomAudioSource createAudioInputSource(int channels,
                                                    BroadcastConfiguration.AudioSampleRate sampleRate,
                                                    AudioDevice.Format format) {
        // After release this returns null rather than throwing.
        if (handle == 0) {
            Logging.e("createAudioInputSource called after DeviceDiscovery has been released");
            return null;
        }

        Logging.d(String.format(Locale.US,
                "DeviceDiscovery: createAudioInputSource(channels=%d, sampleRate=%d, format=%s)",
                channels,
                sampleRate.value,
                format));

        // Calls the static native no-argument overload and casts its result; a null result raises
        // an invalid-state BroadcastException.
        final CustomAudioSource audioSource = (CustomAudioSource) createAudioInputSource();
        if (audioSource == null) {
            throw new BroadcastException("Device", ErrorType.ERROR_INVALID_STATE, 0, "Not ready", false);
        }

        // The caller's channels, sample rate and format are applied before the source is returned.
        audioSource.configure(channels, sampleRate, format);

        return audioSource;
    }

    /**
     * Creates a CustomImageSource object.
     *
     * @param maxResolution The maximum resolution of the image source.
     * @return The requested CustomImageSource object.
     */
    public CustomImageSource createImageInputSource(BroadcastConfiguration.Vec2 maxResolution) {
        // After release this returns null; a null from native raises a BroadcastException instead.
        if (handle == 0) {
            Logging.e("createImageInputSource called after DeviceDiscovery has been released");
            return null;
        }

        Logging.d(String.format(Locale.US,
                "DeviceDiscovery: createImageInputSource(width=%f, height=%f)",
                maxResolution.x,
                maxResolution.y));

        final CustomImageSource imageSource = (CustomImageSource) createImageInputSource(context,
                maxResolution.x,
                maxResolution.y);
        if (imageSource == null) {
            throw new BroadcastException("Device", ErrorType.ERROR, 0, "Failed to create image input source.", false);
        }

        return imageSource;
    }

    /**
     * Constructor for the DeviceDiscovery class.
     *
     * @param context The current Android activity context.
     */
    public DeviceDiscovery(Context context) {
        this.context = context;
        Analytics.setup(context);

        // Rescans and listener calls run on the main thread because this handler uses the main
        // looper.
        devicesChangedHandler = new Handler(Looper.getMainLooper());
        listenerList = new ArrayList<>();
        currentDeviceList = new ArrayList<>();

        synchronized (imageDevicesLock) {
            imageDevices = new ArrayList<>();
        }

        // Both callbacks ignore the descriptor arrays and trigger a full rescan instead.
        DevicesChangedCallback deviceCallback = new DevicesChangedCallback() {
            @Override
            public void devicesAdded(Device.Descriptor[] added) {
                DeviceDiscovery.onDeviceChangeDetected(DeviceDiscovery.this);
            }

            @Override
            public void devicesRemoved(Device.Descriptor[] removed) {
                DeviceDiscovery.onDeviceChangeDetected(DeviceDiscovery.this);
            }
        };

        StageAudioManagerRegistrationBridge.registerStageObject(context, this);

        // This must be set before listLocalDevices runs; otherwise that call sees a zero handle
        // and returns an empty list.
        handle = instantiate(context);

        // Each orientation change is applied under the lock to every image device from the latest
        // listing.
        orientationManager = new OrientationManager(context, orientation -> {
            synchronized (imageDevicesLock) {
                for (ImageDevice d : imageDevices) {
                    setHandsetRotation(d, orientation.floatValue());
                }
            }
        });

        // The baseline is taken after the handle and orientationManager exist, because
        // listLocalDevices needs both.
        currentDeviceList.addAll(listLocalDevices());

        // The change listeners are registered last, so callbacks only start once a baseline
        // snapshot exists.
        audioDeviceCallback = AudioSource.registerDeviceListener(context, devicesChangedHandler, deviceCallback);
        cameraDeviceCallback = CameraSource.registerDeviceListener(context, devicesChangedHandler, deviceCallback);
    }

    /**
     * Returns an unmodifiable list of the local devices.
     *
     * @return A list of all the local camera and microphone devices available on the system.
     */
    public List<Device> listLocalDevices() {
        // After release this returns a new, modifiable empty list instead of the usual
        // unmodifiable one.
        if (handle == 0) {
            Logging.e("listLocalDevices called after DeviceDiscovery has been released");
            return new ArrayList<>();
        }

        PackageManager pm = context.getPackageManager();
        // Permissions are checked on every call. The camera result goes to the second native
        // argument and the audio result to the third.
        final boolean cameraAvailable = pm.checkPermission(android.Manifest.permission.CAMERA, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        final boolean audioAvailable = pm.checkPermission(android.Manifest.permission.RECORD_AUDIO, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        Device devices[] = listLocalDevicesImpl(context,
                cameraAvailable,
                audioAvailable);
        synchronized (imageDevicesLock) {
            // The list is replaced on each call, so image devices from earlier scans no longer
            // receive orientation updates. Each newly listed device gets the current orientation
            // immediately.
            imageDevices = new ArrayList<>(devices.length);
            for (Device d : devices) {
                if (d instanceof ImageDevice) {
                    ImageDevice imageDevice = (ImageDevice) d;
                    imageDevices.add(imageDevice);
                    setHandsetRotation(imageDevice, (float) orientationManager.getCurrentOrientation());
                }
            }
        }
        // The result is an unmodifiable view over the native array.
        return Collections.unmodifiableList(Arrays.asList(devices));
    }

    @Override
    public synchronized void release() {
        if (handle == 0) {
            return;
        }

        orientationManager.release();
        listenerList.clear();
        // Drops any pending rescan and anything else posted to this private handler, so no
        // listener fires after release.
        devicesChangedHandler.removeCallbacksAndMessages(null);
        if (cameraDeviceCallback != null) {
            CameraSource.unregisterDeviceListener(context, cameraDeviceCallback);
            cameraDeviceCallback = null;
        }

        if (audioDeviceCallback != null) {
            AudioSource.unregisterDeviceListener(context, audioDeviceCallback);
            audioDeviceCallback = null;
        }

        StageAudioManagerRegistrationBridge.deregisterStageObject(context, this);
        releaseImpl(handle);
        handle = 0;
    }

    /**
     * Removes a previously added OnDevicesChangedListener.
     *
     * @param listener A listener implementing the DeviceDiscovery.OnDevicesChangedListener interface.
     */
    public void removeOnDevicesChangedListener(OnDevicesChangedListener listener) {
        // Does nothing if the listener was never added.
        listenerList.remove(listener);
    }
}
