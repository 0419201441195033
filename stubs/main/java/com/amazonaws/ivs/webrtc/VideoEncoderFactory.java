// Stand-in for WebRTC's VideoEncoderFactory as the IVS SDK repackages it (not served).
package com.amazonaws.ivs.webrtc;

/**
 * Makes the video encoders a peer connection uses.
 */
public interface VideoEncoderFactory {
}
