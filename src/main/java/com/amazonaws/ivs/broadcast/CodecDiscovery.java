/*
 * Reports which video codecs a device can use for given video settings. H264 is always returned as
 * a successful result with a locked configuration. H265 is checked against the device's encoder
 * list, which is cached once for all instances, and the outcome is sent to analytics. If H265 is
 * unsupported, the callback is posted to the main thread right away with the H264 result and an
 * H265 error. Otherwise native gathering is started under a random request ID, and native code
 * later calls onAvailableCodecs, which removes the stored callback and posts the native results to
 * the main thread.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Used to get the list of supported
 * codec's for the current device given
 * input video configuration.
 */
public class CodecDiscovery implements Releasable {
    /**
     * Represents the result of codec discovery
     * @see CodecDiscovery#gatherAvailableCodecs(String,
     * com.amazonaws.ivs.broadcast.BroadcastConfiguration.Video, TypedLambda)
     */
    public static class Result {
        /**
         * {@link BroadcastConfiguration.Video} given to passed to after gathering
         * codecs (nonnull on success)
         */
        public BroadcastConfiguration.Video configuration;
        /** Broadcast exception (when it exists) */
        public BroadcastException exception;
        /** Codec that this result represents (for example H264/H265) */
        public String videoCodecName;

        Result(BroadcastConfiguration.Video config) {
            videoCodecName = config.getCodec().name;
            // lock the configuration to prevent it from being changed
            config.isLocked = true;
            configuration = config;
        }

        /**
         * Error results leave configuration null.
         */
        Result(String codecName, BroadcastException exception) {
            this.videoCodecName = codecName;
            this.exception = exception;
        }
    }

    /**
     * The defaults mean "unsupported, no encoder"; discoverH265Support sets them as it scans.
     */
    private static class H265DiscoveryResult {
        boolean isSupported = false;
        String encoderName = null;
        String unsupportedReason = null;
    }

    private final Handler handler;
    /**
     * Pending callbacks keyed by request ID; each access happens inside a synchronized instance
     * method.
     */
    private final Map<String, TypedLambda<List<Result>>> callbacks;
    private long handle;

    static {
        Platform.loadBroadcastLibrary();
    }

    public CodecDiscovery(Context context) {
        handler = new Handler(Looper.getMainLooper());
        callbacks = new HashMap<>();
        handle = 0;
        Analytics.setup(context);
        handle = instantiate(context.getApplicationContext());
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            if (handle != 0) {
                Logging.e("CodecDiscovery not released, releasing from finalizer");
            }
            // release returns at once if the handle is already 0, so an explicit earlier release
            // makes this a no-op.
            release();
        } finally {
            super.finalize();
        }
    }

    /** @hide */
    @AmazonIVSBetaAPICodecDiscovery
    synchronized public void gatherAvailableCodecs(String host, BroadcastConfiguration.Video videoSettings, TypedLambda<List<Result>> callback) {
        BroadcastConfiguration config = new BroadcastConfiguration(Presets.Configuration.STANDARD_LANDSCAPE);
        // The result locks config.video, the object created here, rather than the caller's
        // videoSettings.
        config.video = new BroadcastConfiguration.Video(videoSettings);
        config.video.setCodec(new VideoCodec("H264"));
        List<Result> results = new ArrayList<>();
        results.add(new Result(config.video));

        // Query the device's MediaCodec encoders to see if we can support HEVC.
        H265DiscoveryResult h265DiscoveryResult = discoverH265Support(config.video);
        // report the discovery result
        Analytics.emitCodecDiscoveryResult(
                "CodecDiscovery",
                "H265",
                "mediacodec-report",
                h265DiscoveryResult.encoderName,
                (int)videoSettings.getSize().x,
                (int)videoSettings.getSize().y,
                videoSettings.getTargetFramerate(),
                videoSettings.getKeyframeInterval(),
                videoSettings.getInitialBitrate(),
                videoSettings.isUseBFrames(),
                h265DiscoveryResult.isSupported,
                h265DiscoveryResult.unsupportedReason);

        // This path posts and returns before the handle check, so it still answers after release.
        if (!h265DiscoveryResult.isSupported) {
            results.add(new Result("H265", new BroadcastException("CodecDiscovery", ErrorType.ERROR_NOT_AVAILABLE, 0, "H265 is not supported on this device", false)));
            handler.post(() -> callback.op(Collections.unmodifiableList(results)));
            return;
        }

        // After release the callback is not stored and never invoked.
        if (handle == 0) {
            Logging.w("CodecDiscovery has been released, can't gather codecs");
            return;
        }
        String requestID = UUID.randomUUID().toString();
        // The callback must be stored before gatherCodecs runs so that onAvailableCodecs can find
        // it.
        callbacks.put(requestID, callback);
        gatherCodecs(handle, host, config, h265DiscoveryResult.encoderName, requestID);
    }

    synchronized public void release() {
        if (handle == 0) {
            return;
        }
        releaseImpl(handle);
        handle = 0;
    }

    // onAvailableCodecs is called by native code so maintain method signature
    @SuppressWarnings("unused")
    synchronized private void onAvailableCodecs(String requestID, Result[] results) {
        // An unknown or already-answered ID only logs a warning.
        TypedLambda<List<Result>> callback = callbacks.get(requestID);
        if (callback == null) {
            Logging.w("CodecDiscovery - Callback not found");
            return;
        }
        // Removing the entry means each request ID is answered at most once.
        callbacks.remove(requestID);
        // Arrays.asList gives a fixed-size list backed by the native array, delivered on the main
        // looper.
        handler.post(() -> callback.op(Arrays.asList(results)));
    }

    private native void gatherCodecs(long handle, String host, BroadcastConfiguration config,
                                     String h265EncoderName, String requestID);
    private native long instantiate(Context context);
    private native void releaseImpl(long handle);

    /**
     * Shared by all instances; it is only read and filled inside the static synchronized
     * discoverH265Support.
     */
    private static MediaCodecInfo[] cachedMediaCodecInfos = null;

    private static synchronized H265DiscoveryResult discoverH265Support(BroadcastConfiguration.Video config){
        // get regular codecs (first time caches the results)
        if (cachedMediaCodecInfos == null) {
            MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            cachedMediaCodecInfos = codecList.getCodecInfos();
        }
        H265DiscoveryResult result = new H265DiscoveryResult();
        // This default reason remains if no encoder lists an HEVC type; each later failure
        // overwrites it, so the reported reason is the last failure seen.
        result.unsupportedReason = "No H265 codecs found";
        for (MediaCodecInfo codecInfo : cachedMediaCodecInfos) {
                if (!codecInfo.isEncoder() || result.isSupported)
                    continue;
                for (String type : codecInfo.getSupportedTypes()) {
                    // Either the standard HEVC MIME type or "video/x265" counts, compared
                    // case-insensitively.
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC) || type.equalsIgnoreCase("video/x265")) {
                        // double-validate H.265 support by querying the codec directly
                        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(type);
                        if (codecCapabilities == null) {
                            result.unsupportedReason = "MediaCodecInfo.getCapabilitiesForType returned null";
                            // continue moves to the next supported type of the same encoder.
                            continue;
                        }
                        MediaCodecInfo.VideoCapabilities videoCapabilities = codecCapabilities.getVideoCapabilities();
                        if (videoCapabilities == null){
                            result.unsupportedReason = "MediaCodecInfo.CodecCapabilities.getVideoCapabilities returned null";
                            continue;
                        }
                        // The float size is cast to int, so a 1280.0 x 720.0 size at 30 fps
                        // becomes 1280, 720, 30; the first encoder that supports these values is
                        // returned.
                        if (videoCapabilities.areSizeAndRateSupported((int)config.getSize().x,
                                (int)config.getSize().y,
                                config.getTargetFramerate())) {
                            result.isSupported = true;
                            result.encoderName = codecInfo.getName();
                            return result;
                        }
                        // Scanning continues with the remaining types and encoders.
                        result.unsupportedReason = "MediaCodecInfo.VideoCapabilities.areSizeAndRateSupported returned false";
                    }
                }
        }
        return result;
    }
}
