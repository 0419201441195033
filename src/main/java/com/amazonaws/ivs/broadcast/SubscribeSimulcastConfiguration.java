/*
 * Stores which simulcast layer a subscription starts on, defaulting to the lowest quality, with
 * each preference carrying its own integer code.
 */
package com.amazonaws.ivs.broadcast;

public class SubscribeSimulcastConfiguration {
    public enum InitialLayerPreference {
        LOWEST_QUALITY(0),
        HIGHEST_QUALITY(1);

        /**
         * The integer code is set explicitly for each constant rather than taken from declaration
         * order, so reordering the constants leaves the codes unchanged.
         */
        public final int value;

        InitialLayerPreference(int value) {
            this.value = value;
        }
    };

    private InitialLayerPreference initialLayerPreference = InitialLayerPreference.LOWEST_QUALITY;

    public SubscribeSimulcastConfiguration() {
    }

    public InitialLayerPreference getInitialLayerPreference() {
        return initialLayerPreference;
    }

    public void setInitialLayerPreference(InitialLayerPreference initialLayerPreference) {
        this.initialLayerPreference = initialLayerPreference;
    }
}
