// Stand-in for the IVS SDK's MediaCodec decoder factory (not served): keeps the shared EGL context
// and the filter that decides which codecs may be used.
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;

import java.util.function.Predicate;

/**
 * Decoders on the device's MediaCodec decoders that the filter allows.
 */
class IVSVideoDecoderFactory implements VideoDecoderFactory {
    final EglBase.Context sharedContext;
    final Predicate<MediaCodecInfo> codecAllowed;

    IVSVideoDecoderFactory(EglBase.Context sharedContext, Predicate<MediaCodecInfo> codecAllowed) {
        this.sharedContext = sharedContext;
        this.codecAllowed = codecAllowed;
    }
}
