package com.amazonaws.ivs.broadcast;

/**
 * Marks the codec discovery API, which is in beta.
 */
public @interface AmazonIVSBetaAPICodecDiscovery {
}
