package com.amazonaws.ivs.broadcast;

import android.system.Os;

/**
 * Configuration options for a Stage.
 */
public class StageConfiguration {
    /**
     * Mixer config to apply to streams of the Stage.
     */
    public BroadcastConfiguration.Mixer mixer = new BroadcastConfiguration.Mixer();

    /**
     * The current size of the Mixer canvas in pixels.
     */
    private BroadcastConfiguration.Vec2 mixerCanvasSize = new BroadcastConfiguration.Vec2(720, 1280);

    /**
     * Node override, taken from the IVS_FORCE_NODE environment variable when it is set.
     */
    private String forceNode = "";

    /**
     * Information about the current Stage's video encode.
     */
    public StageVideoConfiguration videoConfiguration = new StageVideoConfiguration();

    /**
     * Information about the current Stage's audio configuration.
     */
    public StageAudioConfiguration audioConfiguration = new StageAudioConfiguration();

    /**
     * Set the current size of the mixer canvas.
     *
     * @param x X-dimension for mixer, in pixels
     * @param y Y-dimension for mixer, in pixels
     */
    public void setMixerCanvasSize(int x, int y) {
        setMixerCanvasSize(new BroadcastConfiguration.Vec2(x, y));
    }

    /**
     * Set the current size of the mixer canvas.
     *
     * @param size Size (in pixels) of the canvas on which elements are composited.
     */
    public void setMixerCanvasSize(BroadcastConfiguration.Vec2 size) {
        // Each side must lie in 160..1920 and the area must not exceed 1920*1080 = 2,073,600, so
        // 1920x1080 passes but 1920x1920 is rejected even though both sides are in range. Both
        // sides are at most 1920, so the product cannot overflow an int.
        if (size.x < 160 || size.x > 1920 || size.y < 160 || size.y > 1920 || size.x * size.y > 1920 * 1080) {
            throw new IllegalArgumentException("Size width (" + size.x + ") and " +
                    "height (" + size.y + ") must be between 160 and 1920, and total pixels must " +
                    "be fewer than 2,073,600");
        }

        // The Vec2 is stored as given, so later changes to the caller's object also change the
        // canvas size seen here.
        mixerCanvasSize = size;
    }

    public StageConfiguration() {
        // The environment is read once, at construction. When IVS_FORCE_NODE is unset, getenv
        // returns null and forceNode stays an empty string.
        String forceNodeEnv = Os.getenv("IVS_FORCE_NODE");
        if (forceNodeEnv != null) {
            forceNode = forceNodeEnv;
        }
    }

    public BroadcastConfiguration.Vec2 getMixerCanvasSize() {
        return mixerCanvasSize;
    }
}
