// Stand-in for WebRTC's VideoCodecMimeType as the IVS SDK repackages it (not served).
package com.amazonaws.ivs.webrtc;

/**
 * The video codecs WebRTC knows.
 */
enum VideoCodecMimeType {
  H264,
  VP8,
  H265,
  AV1,
  VP9
}
