package com.amazonaws.ivs.broadcast;

/**
 * The audio configuration of a local stage stream, handed to native code.
 */
public class StageAudioConfiguration {
    /**
     * Holds no settings; it has no fields to fill.
     */
    public StageAudioConfiguration() {
    }
}
