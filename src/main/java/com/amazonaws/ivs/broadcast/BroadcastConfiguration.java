package com.amazonaws.ivs.broadcast;

import android.util.Log;

/**
 * The configuration of a broadcast: its video settings and the types shared by the SDK's
 * configuration classes.
 */
public class BroadcastConfiguration {
    /** The video settings. */
    public Video video = new Video();

    public BroadcastConfiguration() {
    }

    /**
     * Copies the given configuration; the copy's video settings are unlocked.
     */
    public BroadcastConfiguration(BroadcastConfiguration other) {
        // Only video is copied; the copy gets its own size but shares the codec object.
        this.video = new Video(other.video);
    }

    /**
     * A mixer slot name is valid when it is not empty.
     */
    static boolean validateSlotName(String slotName) {
        // Null and empty names fail; a blank name such as " " passes.
        return slotName != null && !slotName.isEmpty();
    }

    /**
     * A pair of floats, used for sizes and positions.
     */
    public static class Vec2 {
        public float x;
        public float y;

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * How content is fitted into a view or slot of another aspect ratio; the value goes to native
     * code.
     */
    public enum AspectMode {
        /** Fits the whole content inside, leaving bars where the aspect ratios differ. */
        FIT(0);

        /**
         * Native code receives this number, not the ordinal; FIT is 0.
         */
        final int value;

        AspectMode(int value) {
            this.value = value;
        }
    }

    /**
     * Audio sample rates; the value is the rate in Hz.
     */
    public enum AudioSampleRate {
        /**
         * 48000 Hz is the only rate on offer.
         */
        RATE_48000(48000);

        final int value;

        AudioSampleRate(int value) {
            this.value = value;
        }
    }

    /**
     * Log levels of the SDK.
     */
    public enum LogLevel {
        /**
         * Maps to android.util.Log.DEBUG, which is 3.
         */
        DEBUG(Log.DEBUG);

        private final int systemLogLevel;

        LogLevel(int systemLogLevel) {
            this.systemLogLevel = systemLogLevel;
        }

        /**
         * @return the matching android.util.Log level.
         */
        int systemLogLevel() {
            return systemLogLevel;
        }
    }

    /**
     * The mixer's configuration: the slots devices are bound to.
     */
    public static class Mixer {
        /**
         * A mixer slot, which native code fills and reads.
         */
        public static class Slot {
        }
    }

    /**
     * Video settings. Once locked by a codec discovery result, they can no longer be changed.
     */
    public static class Video {
        /**
         * Not copied by the copy constructor, so copies start unlocked; setCodec is the only
         * method here that checks it.
         */
        boolean isLocked;
        private VideoCodec codec = new VideoCodec("H264");
        /**
         * Portrait 720x1280 by default; getSize hands out this same object, which Presets edits in
         * place.
         */
        private Vec2 size = new Vec2(720, 1280);
        private int targetFramerate = 30;
        private float keyframeInterval = 2;
        private int initialBitrate = 1500000;
        private boolean useBFrames;

        public Video() {
        }

        /**
         * Copies the given settings; the copy is unlocked.
         */
        public Video(Video other) {
            // The codec object is shared with the original, not copied.
            codec = other.codec;
            // A new Vec2, so editing one configuration's size never changes the other's.
            size = new Vec2(other.size.x, other.size.y);
            targetFramerate = other.targetFramerate;
            keyframeInterval = other.keyframeInterval;
            initialBitrate = other.initialBitrate;
            useBFrames = other.useBFrames;
        }

        public VideoCodec getCodec() {
            return codec;
        }

        /**
         * @throws BroadcastException when the settings are locked.
         */
        public void setCodec(VideoCodec codec) {
            if (isLocked) {
                // Code 0 and non-fatal; the message reads "BroadcastConfiguration: Video
                // configuration is locked".
                throw new BroadcastException("BroadcastConfiguration", ErrorType.ERROR_INVALID_STATE, 0, "Video configuration is locked", false);
            }
            this.codec = codec;
        }

        public Vec2 getSize() {
            return size;
        }

        public int getTargetFramerate() {
            return targetFramerate;
        }

        public float getKeyframeInterval() {
            return keyframeInterval;
        }

        public int getInitialBitrate() {
            return initialBitrate;
        }

        public boolean isUseBFrames() {
            return useBFrames;
        }
    }
}
