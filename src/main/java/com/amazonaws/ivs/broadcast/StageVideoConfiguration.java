package com.amazonaws.ivs.broadcast;

import java.util.Arrays;
import java.util.List;

public class StageVideoConfiguration {
    /**
     * The frame-rate and bitrate bounds are shared by the setters. MAX_PIXELS is 1280*720 =
     * 921,600.
     */
    private static final int MIN_FRAME_RATE = 10,
                             MAX_FRAME_RATE = 30,
                             MIN_BITRATE = 100_000,
                             MAX_BITRATE = 2_500_000,
                             MAX_PIXELS = 1280 * 720,
                             MIN_SIZE_DIMENSION = 160,
                             MAX_SIZE_DIMENSION = 1280;
    /**
     * The default size is 360x640, which is within the setSize limits: 230,400 pixels.
     */
    static final int DEFAULT_FPS = 15,
                     DEFAULT_WIDTH = 360,
                     DEFAULT_HEIGHT = 640;

    /**
     * Video streams can have different focuses, either maintaining frame rate or resolution.
     */
    public enum DegradationPreference {
        /** Prefer maintaining the frame rate. */
        MAINTAIN_FRAMERATE(1),
        /** Prefer maintaining the resolution. */
        MAINTAIN_RESOLUTION(2),
        /** Balance between frame rate and resolution. */
        BALANCED(3);

        /**
         * This numeric value, not the ordinal, is what identifies the preference.
         */
        public final int value;

        DegradationPreference(int value) {
            this.value = value;
        }
    }

    // The numeric values are shared with the native layer, so they must not be re-ordered.
    enum Codec {
        AVC_CB(1),
        AVC_MAIN(2);

        /**
         * AVC_CB is 1 and AVC_MAIN is 2. These values, not the ordinals, must stay stable.
         */
        public final int value;

        Codec(int value) {
            this.value = value;
        }
    }

    public static class Simulcast {
        private boolean enable = false;

        Simulcast() {
        }

        /**
         * The copy constructor gives each configuration copy its own independent Simulcast flag.
         */
        Simulcast(Simulcast config) {
            this.enable = config.enable;
        }

        public boolean isEnabled() {
            return enable;
        }

        public void setEnabled(boolean enabled) {
            this.enable = enabled;
        }
    }

    // Private members
    private DegradationPreference degradationPreference = DegradationPreference.BALANCED;
    /**
     * The default maximum of 900 kbps lies inside the 100k..2.5M range that setMaxBitrate
     * enforces.
     */
    private int maxBitrate = 900_000;
    /**
     * Neither setter checks minBitrate against maxBitrate, so the minimum can end up above the
     * maximum.
     */
    private int minBitrate = MIN_BITRATE;
    private BroadcastConfiguration.Vec2 size =
        new BroadcastConfiguration.Vec2(StageVideoConfiguration.DEFAULT_WIDTH, StageVideoConfiguration.DEFAULT_HEIGHT);
    private int targetFramerate = DEFAULT_FPS;

    private Codec codecPreference = Codec.AVC_CB;
    private boolean useMinBitrate = false;

    // Camera capture params
    private int appCameraCaptureFps = 0;
    // size of camera input
    private BroadcastConfiguration.Vec2 appCameraCaptureSize = null;

    // public members
    public Simulcast simulcast = new Simulcast();

    // Constructors
    public StageVideoConfiguration() {}

    /**
     * Only simulcast is deep-copied. The size and capture-size Vec2 objects are shared with the
     * source.
     */
    public StageVideoConfiguration(StageVideoConfiguration config) {
        this.degradationPreference = config.degradationPreference;
        this.codecPreference = config.codecPreference;
        this.maxBitrate = config.maxBitrate;
        this.minBitrate = config.minBitrate;
        this.size = config.size;
        this.targetFramerate = config.targetFramerate;
        this.useMinBitrate = config.useMinBitrate;
        this.simulcast = new Simulcast(config.simulcast);
        this.appCameraCaptureFps = config.appCameraCaptureFps;
        this.appCameraCaptureSize = config.appCameraCaptureSize;
    }

    /**
     * Get the camera capture quality frame rate
     */
    public int getCameraCaptureQualityFps() {
        return appCameraCaptureFps;
    }

    /**
     * Get the camera capture quality size
     */
    public BroadcastConfiguration.Vec2 getCameraCaptureQualitySize() {
        return appCameraCaptureSize;
    }

    /**
     * Get the degradation preference.
     *
     * {@link DegradationPreference} for more details
     */
    public DegradationPreference getDegradationPreference() {
        return degradationPreference;
    }

    /**
     * Get the maximum bitrate for local video in bits per second.
     */
    public int getMaxBitrate() {
        return maxBitrate;
    }

    /**
     * Get the minimum bitrate for local video in bits per second.
     */
    public int getMinBitrate() {
        return minBitrate;
    }

    /**
     * Get the size of the incoming video image.
     */
    public BroadcastConfiguration.Vec2 getSize() {
        return size;
    }

    List<Codec> getSupportedCodecs() {
        // A new list is built on every call, with AVC_CB listed first.
        return Arrays.asList(Codec.AVC_CB, Codec.AVC_MAIN);
    }

    /**
     * Get the maximum frame rate approximation.
     */
    public int getTargetFramerate() {
        return targetFramerate;
    }

    /**
     * True if the minimum bitrate is used.
     */
    public boolean isUsingMinBitrate() {
        return useMinBitrate;
    }

    /**
     * Set desired frame rate (FPS) and size (pixels) for camera capture (optional).
     *
     * @param fps Frame rate of the camera capture
     * @param size Size (pixels) of the camera capture
     */
    public void setCameraCaptureQuality(int fps, BroadcastConfiguration.Vec2 size) {
        // Check frame rate value
        if (fps > 0 && (fps < MIN_FRAME_RATE || fps > MAX_FRAME_RATE)) {
            throw new IllegalArgumentException(
                "FPS provided (" + fps + ") must be between " + MIN_FRAME_RATE + " and " +
                MAX_FRAME_RATE);
        }

        // Check size values
        if (size != null) {
            // Check width bounds
            if (size.x < 640 || size.x > 1920) {
                throw new IllegalArgumentException(
                    "width provided for camera capture (" + size.x +
                    ") must be between 640 and 1920");
            }

            // Check height bounds
            if (size.y < 360 || size.y > 1080) {
                throw new IllegalArgumentException(
                    "height provided for camera capture (" + size.y +
                    ") must be between 360 and 1080");
            }
        }

        // Both values are assigned together, so passing (0, null) clears any earlier capture
        // request.
        appCameraCaptureFps = fps;
        appCameraCaptureSize = size;
    }

    void setCodecPreference(Codec codecPreference) {
        this.codecPreference = codecPreference;
    }

    /**
     * Set the degradation preference.
     *
     * @param preference Degradation preference
     */
    public void setDegradationPreference(DegradationPreference preference) {
        degradationPreference = preference;
    }

    /**
     * Set the maximum bitrate for local video in bits per second.
     *
     * @param bitrate Bits per second within the range of 100k to 2.5 Mbps
     */
    public void setMaxBitrate(int bitrate) {
        if (bitrate > MAX_BITRATE || bitrate < MIN_BITRATE) {
            throw new IllegalArgumentException(
                "bitrate provided (" + bitrate + ") must be between 100k and 2,500k");
        }

        maxBitrate = bitrate;
    }

    /**
     * Sets the minimum bitrate for local video.
     *
     * @param bitrate Minimum bitrate in bits per second
     */
    public void setMinBitrate(int bitrate) {
        if (bitrate > MAX_BITRATE || bitrate < MIN_BITRATE) {
            throw new IllegalArgumentException(
                "bitrate provided (" + bitrate + ") must be between 100k and 2,500k");
        }

        minBitrate = bitrate;
    }

    /**
     * Set the size of the incoming video image. The total pixels must not exceed 921,600.
     *
     * @param size Dimensions for the published input image
     */
    public void setSize(BroadcastConfiguration.Vec2 size) {
        // 1280x720 = 921,600 passes, but 1280x1280 fails the pixel cap even though each side is in
        // range.
        if (size.x < MIN_SIZE_DIMENSION || size.x > MAX_SIZE_DIMENSION ||
            size.y < MIN_SIZE_DIMENSION || size.y > MAX_SIZE_DIMENSION ||
            size.x * size.y > MAX_PIXELS) {
            throw new IllegalArgumentException(
                "width (" + size.x + ") and height (" + size.y + ") must be within " +
                MIN_SIZE_DIMENSION + " and " + MAX_SIZE_DIMENSION +
                ", max pixels cannot exceed 921,600");
        }

        this.size = size;
    }

    /**
     * Set desired frame rate (FPS).
     *
     * @param framerate Between 10 and 30 FPS, otherwise an exception will be thrown.
     */
    public void setTargetFramerate(int framerate) {
        if (framerate > MAX_FRAME_RATE || framerate < MIN_FRAME_RATE) {
            throw new IllegalArgumentException(
                "framerate provided (" + framerate + ") must be between " + MIN_FRAME_RATE +
                " and " + MAX_FRAME_RATE);
        }

        targetFramerate = framerate;
    }

    /**
     * Use minimum bitrate for local video, defaults to false.
     */
    public void useMinBitrate(boolean enable) {
        useMinBitrate = enable;
    }
}
