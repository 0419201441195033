/*
 * Mutable description of one audio route, filled in by chained with-methods that each set one
 * field and return the same instance. Android integer constants for device type, content type,
 * usage and recording source become a Position or readable strings, and an unknown value is kept
 * in its string as the raw number. equals compares direction, device id, position value and the
 * three strings. Fields start at 0, UNKNOWN and empty strings, so an unset field matches only
 * another unset one.
 */
package com.amazonaws.ivs.broadcast;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.MediaRecorder;

import java.util.Objects;

class AudioRouteInfo {
    /**
     * Each constant carries an int code, and equals compares routes by that code.
     */
    enum Direction {
        INPUT(0),
        OUTPUT(1),
        UNKNOWN(2);

        private final int value;

        Direction(int value) {
            this.value = value;
        }

        /**
         * Static accessor; a null direction, possible through withDirection(null), makes it throw
         * NullPointerException.
         */
        static int getValue(Direction direction) {
            return direction.value;
        }
    }

    /**
     * Stays 0 until withDeviceId is called; any int is accepted.
     */
    private int deviceId = 0;
    private Device.Descriptor.Position position = Device.Descriptor.Position.UNKNOWN;
    private Direction direction = Direction.UNKNOWN;
    /**
     * Empty until withContentType runs, then either a constant name or a "not recognized" message.
     */
    private String contentType = "";
    private String usage = "";

    /**
     * Empty until withSource runs, then either a MediaRecorder source name or a "not recognized"
     * message.
     */
    private String source = "";

    /**
     * Earpiece, speakers and the built-in mic map to FRONT, wired headsets, headphones and aux
     * line to AUX, Bluetooth SCO, A2DP and BLE types to BLUETOOTH, USB types to USB, and any other
     * type, such as HDMI, to UNKNOWN.
     */
    static Device.Descriptor.Position convertTypeToPosition(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return Device.Descriptor.Position.FRONT;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_AUX_LINE:
                return Device.Descriptor.Position.AUX;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return Device.Descriptor.Position.BLUETOOTH;
            // A second group that also yields FRONT, the same as the first case.
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE:
                return Device.Descriptor.Position.FRONT;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return Device.Descriptor.Position.USB;
            default:
                return Device.Descriptor.Position.UNKNOWN;
        }
    }


    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null.
        if (obj == this) return true;
        if (!(obj instanceof AudioRouteInfo)) return false;
        AudioRouteInfo info = (AudioRouteInfo) obj;

        // Position is compared by its value field and the strings with Objects.equals; for
        // example, two separately built routes with device id 5, INPUT, built-in mic and source
        // MIC are equal if their other fields match.
        return (Direction.getValue(direction) == Direction.getValue(info.direction)
                        && deviceId == info.deviceId
                        && position.value == info.position.value
                        && Objects.equals(source, info.source)
                        && Objects.equals(usage, info.usage)
                        && Objects.equals(contentType, info.contentType));
    }

    Direction getDirection() {
        return direction;
    }

    /**
     * Stores a readable name instead of the int: CONTENT_TYPE_SPEECH becomes
     * "CONTENT_TYPE_SPEECH", while 99 becomes "Content type not recognized (99)".
     */
    AudioRouteInfo withContentType(int contentType) {
        String result;
        switch (contentType) {
            case AudioAttributes.CONTENT_TYPE_UNKNOWN:
                result = "CONTENT_TYPE_UNKNOWN";
                break;
            case AudioAttributes.CONTENT_TYPE_SPEECH:
                result = "CONTENT_TYPE_SPEECH";
                break;
            case AudioAttributes.CONTENT_TYPE_MUSIC:
                result = "CONTENT_TYPE_MUSIC";
                break;
            case AudioAttributes.CONTENT_TYPE_MOVIE:
                result = "CONTENT_TYPE_MOVIE";
                break;
            case AudioAttributes.CONTENT_TYPE_SONIFICATION:
                result = "CONTENT_TYPE_SONIFICATION";
                break;
            default:
                result = "Content type not recognized (" + contentType + ")";
        }
        // Overwrites any earlier value, so when called twice only the last call counts.
        this.contentType = result;
        return this;
    }

    AudioRouteInfo withDeviceId(int deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    AudioRouteInfo withDirection(Direction direction) {
        this.direction = direction;
        return this;
    }

    /**
     * Takes an AudioDeviceInfo type rather than a Position and converts it here, so
     * TYPE_USB_HEADSET stores USB.
     */
    AudioRouteInfo withPosition(int type) {
        this.position = convertTypeToPosition(type);
        return this;
    }

    /**
     * Recording-source ints become their constant names; an unmatched int stays visible inside the
     * message, e.g. 99 gives "Source not recognized (99)".
     */
    AudioRouteInfo withSource(int source) {
        String result;
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                result = "DEFAULT";
                break;
            case MediaRecorder.AudioSource.MIC:
                result = "MIC";
                break;
            case MediaRecorder.AudioSource.VOICE_UPLINK:
                result = "VOICE_UPLINK";
                break;
            case MediaRecorder.AudioSource.VOICE_DOWNLINK:
                result = "VOICE_DOWNLINK";
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                result = "VOICE_CALL";
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                result = "VOICE_RECOGNITION";
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                result = "CAMCORDER";
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                result = "VOICE_COMMUNICATION";
                break;
            case MediaRecorder.AudioSource.REMOTE_SUBMIX:
                result = "REMOTE_SUBMIX";
                break;
            case MediaRecorder.AudioSource.UNPROCESSED:
                result = "UNPROCESSED";
                break;
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE:
                result = "VOICE_PERFORMANCE";
                break;
            default:
                result = "Source not recognized (" + source + ")";
                break;
        }
        this.source = result;
        return this;
    }

    AudioRouteInfo withUsage(int usage) {
        String result;
        // USAGE_UNKNOWN gets its own name, which differs from the default message that unmatched
        // ints receive.
        switch (usage) {
            case AudioAttributes.USAGE_ALARM:
                result = "USAGE_ALARM";
                break;
            case AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY:
                result = "USAGE_ASSISTANCE_ACCESSIBILITY";
                break;
            case AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE:
                result = "USAGE_ASSISTANCE_NAVIGATION_GUIDANCE";
                break;
            case AudioAttributes.USAGE_ASSISTANCE_SONIFICATION:
                result = "USAGE_ASSISTANCE_SONIFICATION";
                break;
            case AudioAttributes.USAGE_ASSISTANT:
                result = "USAGE_ASSISTANT";
                break;
            case AudioAttributes.USAGE_GAME:
                result = "USAGE_GAME";
                break;
            case AudioAttributes.USAGE_MEDIA:
                result = "USAGE_MEDIA";
                break;
            case AudioAttributes.USAGE_NOTIFICATION:
                result = "USAGE_NOTIFICATION";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_DELAYED:
                result = "USAGE_NOTIFICATION_COMMUNICATION_DELAYED";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT:
                result = "USAGE_NOTIFICATION_COMMUNICATION_INSTANT";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST:
                result = "USAGE_NOTIFICATION_COMMUNICATION_REQUEST";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_EVENT:
                result = "USAGE_NOTIFICATION_EVENT";
                break;
            case AudioAttributes.USAGE_NOTIFICATION_RINGTONE:
                result = "USAGE_NOTIFICATION_RINGTONE";
                break;
            case AudioAttributes.USAGE_UNKNOWN:
                result = "USAGE_UNKNOWN";
                break;
            case AudioAttributes.USAGE_VOICE_COMMUNICATION:
                result = "USAGE_VOICE_COMMUNICATION";
                break;
            case AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING:
                result = "USAGE_VOICE_COMMUNICATION_SIGNALLING";
                break;
            default:
                result = "Usage not recognized (" + usage + ")";
                break;
        }
        // Replaces any earlier usage string on this same instance.
        this.usage = result;
        return this;
    }
}
