/*
 * Builds the ready-made configurations once, when the class loads.
 */
package com.amazonaws.ivs.broadcast;

/**
 * Ready-made configurations.
 */
public class Presets {
    /**
     * Ready-made broadcast configurations.
     */
    public static class Configuration {
        /** A landscape 1280x720 video broadcast. */
        public static final BroadcastConfiguration STANDARD_LANDSCAPE = landscape();

        private static BroadcastConfiguration landscape() {
            BroadcastConfiguration config = new BroadcastConfiguration();
            // getSize returns the live Vec2, so this turns the default 720x1280 into 1280x720 and
            // keeps every other default.
            config.video.getSize().x = 1280;
            config.video.getSize().y = 720;
            return config;
        }
    }
}
