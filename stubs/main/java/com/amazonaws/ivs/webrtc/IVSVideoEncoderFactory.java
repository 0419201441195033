// Stand-in for the IVS SDK's MediaCodec encoder factory (not served): made with the shared EGL
// context, two flags and the filter that decides which codecs may be used, which nothing here reads.
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;

import java.util.function.Predicate;

/**
 * Encoders on the device's MediaCodec encoders that the filter allows.
 */
class IVSVideoEncoderFactory implements VideoEncoderFactory {
  IVSVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile,
                         Predicate<MediaCodecInfo> codecAllowed) {
  }
}
