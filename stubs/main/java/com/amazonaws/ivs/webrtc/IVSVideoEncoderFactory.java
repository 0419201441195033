// Stand-in for the IVS SDK's MediaCodec encoder factory (not served): keeps the shared EGL context,
// its two flags and the filter that decides which codecs may be used.
package com.amazonaws.ivs.webrtc;

import android.media.MediaCodecInfo;

import java.util.function.Predicate;

/**
 * Encoders on the device's MediaCodec encoders that the filter allows.
 */
class IVSVideoEncoderFactory implements VideoEncoderFactory {
    final EglBase.Context sharedContext;
    final boolean enableIntelVp8Encoder;
    final boolean enableH264HighProfile;
    final Predicate<MediaCodecInfo> codecAllowed;

    IVSVideoEncoderFactory(EglBase.Context sharedContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile,
                           Predicate<MediaCodecInfo> codecAllowed) {
        this.sharedContext = sharedContext;
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
        this.codecAllowed = codecAllowed;
    }
}
