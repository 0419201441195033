/*
 * Wraps a native audio source, addressed by a long handle, together with a Descriptor that tells
 * callers what the source is. User-supplied sources accept PCM buffers through appendBuffer and
 * can be reconfigured, while microphone descriptors are built from Android AudioDeviceInfo
 * entries. The static helpers list input devices and listen for devices being added or removed,
 * sending each AudioDeviceInfo through getDescriptor and dropping any it rejects. Stats values
 * given to onStats are posted to the main thread and passed to whatever StatsCallback is set at
 * that moment, under statsCallbackLock. invalidate clears that callback.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioSource extends AudioDevice {

    // Upper bound in bytes for a single appendBuffer call; any larger size is rejected before
    // native code sees it.
    private static final long MaxByteSize = 5760000L;
    // Shared by all instances and incremented by each call to the two-argument constructor, so
    // user sources get distinct ids: the first gets "999" (0 + 999), the next "1000".
    static int userDeviceIndex = 0;

    // Lets onStats run the stats callback on the main looper's thread, whatever thread calls
    // onStats.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected final Descriptor descriptor;
    // Passed as the first argument to every native call, so the native side knows which source is
    // meant.
    protected long handle;
    protected final String tag;

    // Guards statsCallback across setStatsCallback, invalidate and the main-thread task posted by
    // onStats.
    private final Object statsCallbackLock = new Object();
    private StatsCallback statsCallback;

    // Uses the given descriptor as is, whatever its type, so appendBuffer and configure accept it
    // only if that type is USER_AUDIO.
    AudioSource(Descriptor desc, String tag, long handle) {
        this.descriptor = desc;
        this.handle = handle;
        this.tag = tag;
    }

    // Builds a USER_AUDIO descriptor that starts at 48000 Hz, stereo, INT16; configure can change
    // these values later.
    AudioSource(String tag, long handle) {
        this.handle = handle;
        Descriptor desc = new Descriptor();
        desc.deviceId = Integer.toString(userDeviceIndex++ + 999);
        desc.urn = "audio-input:" + desc.deviceId;
        desc.type = Device.Descriptor.DeviceType.USER_AUDIO;
        desc.position = Device.Descriptor.Position.UNKNOWN;
        desc.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        desc.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        desc.channelCount = 2;
        desc.audioFormat = Format.INT16;
        desc.isDefault = false;
        desc.friendlyName = "User-supplied audio";
        this.descriptor = desc;
        this.tag = tag;
    }

    @Override
    public synchronized int appendBuffer(ByteBuffer data, long size, long timestampUs) {
        if (descriptor.type != Device.Descriptor.DeviceType.USER_AUDIO) {
            return -1;
        }
        if (!data.isDirect() || data.capacity() < size || size > MaxByteSize) {
            return -1;
        }
        return appendBuffer(handle, data, size, timestampUs);
    }

    // region Native methods

    protected native int appendBuffer(long handle, ByteBuffer data, long size, long timestampUs);
    // configure passes format.ordinal() as streamType, so the native side depends on the
    // declaration order of Format's constants.
    protected native void setConfiguration(long handle, int channels, int sampleRate, int streamType);

    protected native void setGain(long handle, float gain);
    private native void setStatsCallbackHint(long handle, boolean haveCallback);
    private native void closeOtherSourcesAndStart(long handle);

    // endregion

    // region Public methods

    @Override
    public Descriptor getDescriptor() { return descriptor; }

    @Override
    public synchronized void setGain(Float value) { setGain(handle, value); }

    @Override
    public void setStatsCallback(StatsCallback callback) {
        synchronized (statsCallbackLock) {
            this.statsCallback = callback;
            setStatsCallbackHint(handle, callback != null);
        }
        if (callback != null) {
            closeOtherSourcesAndStart(handle);
        }
    }

    // endregion

    // region Package-private methods

    @Override
    void configure(int channelCount, BroadcastConfiguration.AudioSampleRate sampleRate, Format format) {
        // Only USER_AUDIO sources can be configured, and channelCount must be 1 or 2; anything
        // else throws before native code is touched.
        if (descriptor.type != Device.Descriptor.DeviceType.USER_AUDIO) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_STATE, 0, "Cannot configure AudioDevice when DeviceType is not USER_AUDIO (type=" + descriptor.type.toString() + ")", false);
        }
        if (channelCount > 2 || channelCount < 1) {
            throw new BroadcastException("BroadcastSession", ErrorType.ERROR_INVALID_PARAMETER, 0, "Invalid AudioDevice configuration parameters (channels=" + channelCount + ")", false);
        }

        // The native configuration is applied first, so the descriptor changes only if
        // setConfiguration returns normally.
        setConfiguration(handle, channelCount, sampleRate.value, format.ordinal());
        descriptor.channelCount = channelCount;
        descriptor.sampleRate = sampleRate.value;
        descriptor.audioFormat = format;
    }

    @Override
    public long getHandle() { return handle; }

    @Override
    public String getTag() { return tag; }

    @Override
    void invalidate() {
        // After this, stats tasks that are still queued find a null callback and drop their
        // values.
        synchronized (statsCallbackLock) {
            statsCallback = null;
        }
    }

    // Always valid; open and setRotation do nothing for this source.
    @Override
    public boolean isValid() { return true; }

    @Override
    void open() { }

    @Override
    void setRotation(float rotation) { }

    // Added and removed device events arrive on the given handler. Each batch is converted and
    // rejected entries are dropped, and the callback fires only if at least one descriptor
    // remains. The returned object must later be passed to unregisterDeviceListener.
    static AudioDeviceCallback registerDeviceListener(Context context, Handler handler, DevicesChangedCallback callback) {
        AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);
                ArrayList<Descriptor> added = new ArrayList<>();
                for (AudioDeviceInfo info : addedDevices) {
                    Descriptor desc = AudioSource.getDescriptor(info);
                    if (desc != null) {
                        added.add(desc);
                    }
                }
                if (!added.isEmpty()) {
                    callback.devicesAdded(added.toArray(new Descriptor[0]));
                }
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);
                ArrayList<Descriptor> removed = new ArrayList<>();
                for (AudioDeviceInfo info : removedDevices) {
                    Descriptor desc = AudioSource.getDescriptor(info);
                    if (desc != null) {
                        removed.add(desc);
                    }
                }
                if (!removed.isEmpty()) {
                    callback.devicesRemoved(removed.toArray(new Descriptor[0]));
                }
            }
        };
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).registerAudioDeviceCallback(deviceCallback, handler);
        return deviceCallback;
    }

    static void unregisterDeviceListener(Context context, AudioDeviceCallback callback) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).unregisterAudioDeviceCallback(callback);
    }

    // endregion

    // region Private methods

    private static Descriptor[] getAudioDevices(Context context) {
        // The list always begins with a default primary microphone whose deviceId is "-1". Each
        // system input device that getDescriptor accepts comes after it.
        ArrayList<Descriptor> devices = new ArrayList<>();
        // Default entry standing for the system's primary microphone
        Descriptor primary = new Descriptor();
        primary.deviceId = "-1";
        primary.urn = "microphone:" + primary.deviceId;
        primary.type = Device.Descriptor.DeviceType.MICROPHONE;
        primary.position = Device.Descriptor.Position.UNKNOWN;
        primary.sampleRate = BroadcastConfiguration.AudioSampleRate.RATE_48000.value;
        primary.channelCount = 2;
        primary.audioFormat = Format.INT16;
        primary.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        primary.isDefault = true;
        primary.friendlyName = "System Primary Mic Device";
        devices.add(primary);
        AudioDeviceInfo[] inputs = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo info : inputs) {
            Descriptor desc = getDescriptor(info);
            if (desc != null) {
                devices.add(desc);
            }
        }
        return devices.toArray(new Descriptor[0]);
    }

    private static Descriptor getDescriptor(AudioDeviceInfo info) {
        // Returns null for devices that are not sources and, through the switch below, for types
        // outside the listed groups.
        if (!info.isSource()) {
            return null;
        }
        int[] sampleRates = info.getSampleRates();
        int[] channelCounts = info.getChannelCounts();
        int[] encodings = info.getEncodings();
        // An empty list means the device accepts any value
        int[] rates = sampleRates.length == 0 ? new int[]{48000} : sampleRates;
        int[] channels = channelCounts.length == 0 ? new int[]{2} : channelCounts;
        int[] formats = encodings.length == 0 ? new int[]{AudioFormat.ENCODING_PCM_16BIT} : encodings;
        Descriptor desc = new Descriptor();
        desc.deviceId = Integer.toString(info.getId());
        desc.urn = "microphone:" + desc.deviceId;
        // For example, reported rates {16000, 44100} give 44100, and channel counts {1} give 1
        // even though the target is 2.
        desc.sampleRate = pickClosest(rates, 48000);
        desc.channelCount = pickClosest(channels, 2);
        // FLOAT32 is chosen only when ENCODING_PCM_FLOAT is listed; every other case falls back to
        // INT16.
        desc.audioFormat = contains(formats, AudioFormat.ENCODING_PCM_FLOAT) ? Format.FLOAT32 : Format.INT16;
        // The urn ends up as "microphone:<id>:<address>", so the device address becomes part of
        // the urn.
        desc.urn = desc.urn + ":" + info.getAddress();
        Device.Descriptor.Position position;
        // Fields set above are thrown away when the default branch returns null, so callers never
        // see a partly filled descriptor.
        switch (info.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_AUX_LINE:
                position = Device.Descriptor.Position.AUX;
                break;
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                position = Device.Descriptor.Position.FRONT;
                break;
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                position = Device.Descriptor.Position.USB;
                break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                position = Device.Descriptor.Position.BLUETOOTH;
                break;
            default:
                return null;
        }
        desc.type = Device.Descriptor.DeviceType.MICROPHONE;
        desc.position = position;
        desc.streams = new Device.Descriptor.StreamType[]{Device.Descriptor.StreamType.PCM};
        desc.isDefault = false;
        // The friendly name is built from the position, the product name and the address, joined
        // by spaces.
        desc.friendlyName = "Microphone " + position.toString() + " " + info.getProductName();
        desc.friendlyName = desc.friendlyName + " " + info.getAddress();
        return desc;
    }

    private static int closer(int first, int second, int target) {
        return Math.abs(first - target) >= Math.abs(second - target) ? second : first;
    }

    // Returns the value nearest to target, keeping the first one seen on ties. For example, with
    // {44100, 48000, 96000} and target 48000 it returns 48000, and with {16000, 44100} it returns
    // 44100. A value of 0 in the input counts as "nothing picked yet", so it is replaced by any
    // later value. An empty array returns 0.
    private static int pickClosest(int[] values, int target) {
        int closest = 0;
        for (int v : values) {
            // Trace for {16000, 44100} with target 48000: 16000 is taken because closest is 0;
            // then 32000 > 3900, so 44100 replaces it. The strict > is what keeps the first value
            // on ties.
            if (closest == 0 || Math.abs(closest - target) > Math.abs(v - target)) {
                closest = v;
            }
        }
        return closest;
    }
    private static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value)
                return true;
        }
        return false;
    }

    private void onStats(float rms, float peak) {
        // The callback is read when the task runs, not when it is posted, so a callback that is
        // replaced or cleared in between gets these values or gets nothing.
        mainHandler.post(() -> {
            synchronized (statsCallbackLock) {
                if (statsCallback != null) {
                    statsCallback.op(rms, peak);
                }
            }
        });
    }

    // endregion
}
