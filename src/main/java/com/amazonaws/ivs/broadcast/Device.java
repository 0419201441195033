package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

/**
 * A device is an audio device, an image device, or both, that provide data to IVS broadcast SDK.
 * <p>
 * Remarks:
 * <p>
 * Do not use the concrete implementations of this class directly. Until concrete implementations for all device types
 * are available, refer to specific properties in the Device class documentation to be sure they are supported.
 */
public abstract class Device {

    /**
     * Get the tag.
     * @return The tag, or null if not provided.
     */
    public abstract String getTag();

    /**
     * Check the validity of the device.
     * @return Whether or not this device is valid.
     */
    public abstract boolean isValid();

    /**
     * Access the device information
     *
     * @return Device descriptor.
     */
    public abstract Device.Descriptor getDescriptor();

    /**
     * @hide
     */
    abstract void open() throws Exception;
    /**
     * @hide
     */
    abstract void setRotation(float angle);
    /**
     * @hide
     */
    abstract void invalidate();
    /**
     * @hide
     */
    abstract long getHandle();

    /**
     * @hide
     */
    static Descriptor[] listAvailableDevices(Context context) {
        // Returns descriptors supplied by native code.
        return Descriptor.getAvailableDevices(context);
    }

    /**
     *  An object of this type describes the device and its capabilities.
     */
    public static class Descriptor {
        static {
            Platform.loadBroadcastLibrary();
        }

        /** @hide */
        static Descriptor[] getAvailableDevices(Context context) {
            return listAvailableDevices(context);
        }

        /**
         * Native code fills each descriptor's public fields, so their names and types must stay as
         * declared.
         */
        private static native Descriptor[] listAvailableDevices(Context context);

        /** Choices for device streams. */
        public enum StreamType {
            /** Pulse-code modulated audio. */
            PCM(0x0),
            /** Uncompressed image stream. */
            IMAGE(0x1),
            /**
             * The value field is the code shared with native code; keep the numbers when
             * reordering constants.
             */
            ;

            @SuppressWarnings({"UnusedDeclaration", "unused", "CanBeFinal", "FieldCanBeLocal"})
            final int value;

            StreamType(int value) {
                this.value = value;
            }
        }

        /** Choices for device types. */
        public enum DeviceType {
            /**
             * Values are the integer codes used by native code; keep the numbers when adding
             * constants.
             */
            UNKNOWN(0x0),
            CAMERA(0x1),
            MICROPHONE(0x2),
            SCREEN(0x3),
            SYSTEM_AUDIO(0x4),
            USER_IMAGE(0x5),
            USER_AUDIO(0x6),
            ;

            @SuppressWarnings({"UnusedDeclaration", "unused", "CanBeFinal", "FieldCanBeLocal"})
            private final int value;

            DeviceType(int value) {
                this.value = value;
            }
        }

        /** Choices for device position. */
        public enum Position {
            /**
             * Codes match native code; keep the numbers when adding or reordering.
             */
            UNKNOWN(0x0),
            FRONT(0x1),
            BACK(0x2),
            USB(0x3),
            BLUETOOTH(0x4),
            AUX(0x5),
            ;

            @SuppressWarnings({"UnusedDeclaration", "unused", "CanBeFinal", "FieldCanBeLocal"})
            final int value;

            Position(int value) {
                this.value = value;
            }
        }

        /**
         * The device type.
         */
        @Nullable
        public Device.Descriptor.DeviceType type;

        /**
         * The device streams.
         */
        @NonNull
        public Device.Descriptor.StreamType[] streams;

        /**
         * Position (front, back, etc.)
         * @hide
         */
        public Position position;

        /** Friendly name. */
        @Nullable
        public String friendlyName;

        /** Device ID. */
        @NonNull
        public String deviceId;

        /** URN. */
        @Nullable
        public String urn;

        /**
         * Device's native orientation in degrees clockwise from native rotation defined as device rotation such that
         * its response to accelerometer shows Y axis in parallel to gravity vector.
         */
        public float rotation;

        /** Native pixel width. */
        public int pixelWidth;

        /** Native pixel height. */
        public int pixelHeight;

        /** Sample Rate (Microphone). */
        public int sampleRate;

        /** Channel count (microphone). */
        public int channelCount;

        /** Reported audio format. */
        @Nullable
        public AudioDevice.Format audioFormat;

        /** CameraCharacteristics representing the device's specs for Android, null for other stream types. */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Nullable
        public CameraCharacteristics cameraCharacteristics;

        /** Is this device the default device for its profile. */
        public boolean isDefault;

        /** @hide */
        public static final String DEFAULT_ID = "-1";

        // internal, associated stage arn
        @Nullable
        String stageArn;

        /** Returns whether or not this device descriptor is valid (non-empty deviceId and at least one stream). */
        public boolean isValid() {
            // Throws if deviceId or streams is null, despite @NonNull being only a declaration.
            return (deviceId.length() != 0 && streams.length > 0);
        }

        /** Validate whether or not this device descriptor should be associated with the supplied stream type. */
        public boolean hasStream(StreamType type) {
            // Identity comparison is fine because enum constants are singletons.
            for (StreamType t : streams) {
                if (t == type) {
                    return true;
                }
            }

            return false;
        }
    }
}
