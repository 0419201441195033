// Stand-in for WebRTC's VideoDecoderFactory as the IVS SDK repackages it (not served).
package com.amazonaws.ivs.webrtc;

/**
 * Makes the video decoders a peer connection uses.
 */
public interface VideoDecoderFactory {
}
