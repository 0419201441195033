package com.amazonaws.ivs.broadcast;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;

/**
 * Represents a stream in the context of a {@link Stage}
 */
public abstract class StageStream {
    // Listener to receive stream-specific statistics.
    public interface Listener {
        /**
         * Callback to indicate muted state on current stream has changed
         * @param muted New muted state
         */
        void onMutedChanged(boolean muted);

        /**
         * Callback which fires when real time transport (RTC) statistics are received.
         *
         * @param stats Dictionary of RTC statistics.
         */
        void onRTCStats(Map<String, Map<String, String>> stats);

        /**
         * Callback which fires when video encoder statistics are received.
         *
         * @param stats List of local video statistics.
         */
        void onLocalVideoStats(List<LocalVideoStats> stats);

        /**
         * Callback which fires when audio encoder statistics are received.
         *
         * @param stats Audio statistics.
         */
        void onLocalAudioStats(LocalAudioStats stats);

        /**
         * Callback which fires when remote audio statistics are received.
         *
         * @param stats Audio statistics of a remote participant.
         */
        void onRemoteAudioStats(RemoteAudioStats stats);

        /**
         * Callback which fires when remote video statistics are received.
         *
         * @param stats Video statistics of a remote participant.
         */
        void onRemoteVideoStats(RemoteVideoStats stats);
    }

    /**
     * Getter for the {@link ImagePreviewView} associated with the {@link StageStream}.
     */
    public abstract ImagePreviewView getPreviewTextureView();

    /**
     * Getter for the {@link ImagePreviewView} associated with the {@link StageStream}.
     */
    public ImagePreviewView getPreview() {
        // This delegates to the abstract getter, so subclasses only override
        // getPreviewTextureView.
        return getPreviewTextureView();
    }

    /**
     * Getter for the {@link ImagePreviewSurfaceTarget} associated with the {@link StageStream}.
     */
    public abstract ImagePreviewSurfaceTarget getPreviewSurfaceTarget();

    /**
     * Getter for the {@link ImagePreviewSurfaceView} associated with the {@link StageStream}.
     */
    public abstract ImagePreviewSurfaceView getPreviewSurfaceView();

    /**
     * Getter for a Stage stream's Device object. This can be a Camera or Microphone Device.
     *
     * @return Device associated with the current stream.
     */
    public Device getDevice() {
        return device;
    }

    /**
     * Getter for the current muted state of a StageStream.
     * @return Boolean indicating whether the current stream is muted
     */
    public boolean getMuted() {
        return muted;
    }

    /**
     * Getter for a Stage stream's type (audio or video).
     *
     * @return Type of {@link StageStream}.
     */
    public Type getStreamType() {
        return type;
    }

    /**
     * Sets the listener for this stream.
     *
     * @param listener A Listener to receive stream-specific statistics.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Requests {@link Listener} to receive quality statistics for this stream.
     */
    public void requestQualityStats() {
        // Stats need a participant id. With no participant info the request is dropped silently
        // and the listener receives nothing.
        if (participantInfo == null) {
            return;
        }

        // Only AUDIO and VIDEO exist. A new Type value would be ignored here until a branch is
        // added.
        if (type == StageStream.Type.AUDIO) {
            getAudioQualityStatsImpl(handle, participantInfo.participantId);
        } else if (type == StageStream.Type.VIDEO) {
            getVideoQualityStatsImpl(handle, participantInfo.participantId);
        }
    }

    /**
     * Requests {@link Listener} to receive RTC statistics.
     */
    public void requestRTCStats() {
        if (participantInfo == null) {
            return;
        }

        if (type == StageStream.Type.AUDIO) {
            getAudioRTCStatsImpl(handle, participantInfo.participantId);
        } else if (type == StageStream.Type.VIDEO) {
            getVideoRTCStatsImpl(handle, participantInfo.participantId);
        }
    }

    /**
     * Specifies the type of stream. Currently audio or video.
     */
    public enum Type {
        AUDIO,
        VIDEO
    }

    // Private members
    private final Device device;
    private final Type type;
    /**
     * This handler is bound to the main looper, so the thread checks below compare against the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean muted = false;

    // The raw native handle
    private long handle = 0;

    private ParticipantInfo participantInfo;
    private Listener listener;

    // Constructor
    StageStream(Device device, ParticipantInfo participantInfo, Type type) {
        this.device = device;
        this.participantInfo = participantInfo;
        this.type = type;
    }

    // Package private methods
    void verifyOnHandler() {
        // This only logs a warning; the call still proceeds on the wrong thread.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            Logging.w("StageStream API called from a thread other than the required Handler");
        }
    }

    void runOnHandlerIfNeeded(Runnable runnable) {
        // On the main thread the runnable runs synchronously. From any other thread it is queued,
        // so the caller returns before it runs.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    void setMutedInternal(boolean newMuted) {
        // Setting the same value again does not notify the listener, so onMutedChanged fires only
        // on real transitions.
        if (newMuted == muted) {
            return;
        }

        muted = newMuted;

        if (listener != null) {
            // The listener is called on whichever thread called setMutedInternal, not necessarily
            // the main thread.
            listener.onMutedChanged(muted);
        }
    }

    void setHandle(long newHandle) {
        handle = newHandle;
    }

    void setParticipantInfo(ParticipantInfo info) {
        participantInfo = info;
    }

    void processLocalVideoStats(List<LocalVideoStats> stats) {
        // With no listener set, the stats are dropped. The same applies to every process method
        // below.
        if (listener != null) {
            listener.onLocalVideoStats(stats);
        }
    }

    void processLocalAudioStats(LocalAudioStats stats) {
        if (listener != null) {
            listener.onLocalAudioStats(stats);
        }
    }

    void processRemoteVideoStats(RemoteVideoStats stats) {
        if (listener != null) {
            listener.onRemoteVideoStats(stats);
        }
    }

    void processRemoteAudioStats(RemoteAudioStats stats) {
        if (listener != null) {
            listener.onRemoteAudioStats(stats);
        }
    }

    void processRTCStats(Map<String, Map<String, String>> stats) {
        if (listener != null) {
            listener.onRTCStats(stats);
        }
    }

    long getHandle() {
        return handle;
    }

    // Private native methods
    private native void getVideoQualityStatsImpl(long nativeHandle, String participantId);
    private native void getAudioQualityStatsImpl(long nativeHandle, String participantId);
    private native void getVideoRTCStatsImpl(long nativeHandle, String participantId);
    private native void getAudioRTCStatsImpl(long nativeHandle, String participantId);
}
