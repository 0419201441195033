/*
 * Static bridge from Java to native analytics code: setup initialises the native side at most once
 * for this class, and the two emit methods pass audio trace samples and codec discovery results
 * unchanged to native methods.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

class Analytics {
    /**
     * Becomes true on the first setup call and is never reset, so later calls, even with a
     * different Context, are ignored.
     */
    private static final AtomicBoolean isSetup = new AtomicBoolean(false);

    static void setup(Context context) {
        // getAndSet reads and writes in one atomic step, so among racing threads only the one that
        // sees false calls nativeSetup; if that call throws, the flag is already true and setup is
        // not retried.
        if (!isSetup.getAndSet(true)) {
            nativeSetup(context);
        }
    }

    /**
     * Forwards directly with no check that setup has run.
     */
    static void emitAudioTraceSample(String trace_level, String s) {
        nativeEmitAudioTraceSample(trace_level, s);
    }

    /**
     * Every argument goes to the native method in the same order with no validation or conversion.
     */
    static void emitCodecDiscoveryResult(
        String mime_type,
        String codec_name,
        String codec_hierarchy,
        String error_message,
        int max_bitrate,
        int max_width,
        int max_height,
        float max_fps,
        int codec_priority,
        boolean bps_limited,
        boolean is_hardware,
        String details) {

        nativeEmitCodecDiscoveryResult(
            mime_type,
            codec_name,
            codec_hierarchy,
            error_message,
            max_bitrate,
            max_width,
            max_height,
            max_fps,
            codec_priority,
            bps_limited,
            is_hardware,
            details
        );
    }

    private static native void nativeSetup(Context context);

    private static native void nativeEmitAudioTraceSample(String trace_level, String s);

    private static native void nativeEmitCodecDiscoveryResult(
        String mime_type,
        String codec_name,
        String codec_hierarchy,
        String error_message,
        int max_bitrate,
        int max_width,
        int max_height,
        float max_fps,
        int codec_priority,
        boolean bps_limited,
        boolean is_hardware,
        String details);
}
