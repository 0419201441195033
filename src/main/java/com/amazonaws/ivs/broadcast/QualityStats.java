package com.amazonaws.ivs.broadcast;

/**
 * Types shared by the quality statistics of streams.
 */
public class QualityStats {
    /**
     * The network quality of a stream, from best to worst.
     */
    public enum NetworkQuality {
        /**
         * Declared best first, so a lower ordinal means better quality.
         */
        EXCELLENT,
        GOOD,
        FAIR,
        POOR,
        DOWN
    }
}
