package com.amazonaws.ivs.broadcast;

/**
 * A broadcast test session backed by a native handle.
 *
 * Test results, including recommended video configurations, are delivered to the attached listener.
 */
public class BroadcastSessionTest {
    public static class Result {
        /**
         * Test progress
         */
        public final float progress;

        /**
         * Current test status
         */
        public final Status status;

        /**
         * Recommended video configuration
         */
        public final BroadcastConfiguration.Video[] recommendations;

        /**
         * An exception that occurred during the test
         */
        public final BroadcastException exception;

        /**
         * The recommendations array is stored as given, so callers share it with whoever built the
         * result.
         */
        Result(float progress, Status status, BroadcastConfiguration.Video[] recommendations, BroadcastException exception) {
            this.progress = progress;
            this.status = status;
            this.recommendations = recommendations;
            this.exception = exception;
        }
    }

    /**
     * Test run status
     */
    public enum Status {

        /**
         * Connecting to ingest
         */
        CONNECTING,

        /**
         * The test is running
         */
        TESTING,

        /**
         * Testing completed successfully
         */
        SUCCESS,

        /**
         * Testing failed
         */
        ERROR
    }

    private TypedLambda<Result> listener;
    private final long handle;

    BroadcastSessionTest(long handle) {
        this.handle = handle;
    }

    void attachListener(TypedLambda<Result> listener) {
        this.listener = listener;
    }

    /**
     * Cancel ongoing test session
     */
    public void cancel() {
        // Forwards the handle fixed at construction; this class never frees or checks it, so
        // cancel may be called repeatedly.
        cancelImpl(handle);
    }

    /**
     * Results arriving before a listener is attached are dropped, not queued.
     */
    void onNewResult(Result result) {
        // Reads the field once into a local so the null check and the call use the same listener
        // even if attachListener runs concurrently; the field is neither volatile nor locked.
        TypedLambda<Result> listener = this.listener;
        if (listener != null) {
            listener.op(result);
        }
    }

    private native void cancelImpl(long handle);
}
