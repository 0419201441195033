// Stand-in for the IVS SDK's MediaCodec decoder factory (not served): made with the shared EGL
// context and the filter that decides which codecs may be used, which nothing here reads.
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;

import java.util.function.Predicate;

/**
 * Decoders on the device's MediaCodec decoders that the filter allows.
 */
class IVSVideoDecoderFactory implements VideoDecoderFactory {
  IVSVideoDecoderFactory(EglBase.Context sharedContext, Predicate<MediaCodecInfo> codecAllowed) {
  }
}
