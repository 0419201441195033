package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Wrapper for Android's MediaProjection class.
 */
class MediaProjection {
    private android.media.projection.MediaProjection projection;
    /**
     * Only a projection this class obtained itself is stopped on release; one passed in is left
     * running for its creator.
     */
    private final boolean owned;
    /**
     * Reference count of holders; starts at 1 and reaching 0 through release() drops the
     * projection.
     */
    private int instanceCount;
    private final Handler handler = new Handler(Looper.getMainLooper());

    MediaProjection(Intent mediaProjectionPermissionResultData, Context context) {
        instanceCount = 0;
        synchronized (this) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The permission result data must come from a granted screen-capture request, because
            // RESULT_OK is passed without any check.
            projection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
            owned = true;
            instanceCount = 1;
            // The stop callback only logs; it does not clear the field, so getProjection can still
            // return a projection the system has stopped.
            projection.registerCallback(new android.media.projection.MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    Logging.i("MediaProjection onStop");
                }
            }, handler);
        }
    }

    MediaProjection(android.media.projection.MediaProjection projection) {
        instanceCount = 0;
        synchronized (this) {
            this.projection = projection;
            owned = false;
            instanceCount = 1;
        }
    }

    /**
     * Decrement the instanceCount, and release internal projection object if it is zero.
     */
    private synchronized void decrement() {
        // Once the projection is gone, extra release calls do nothing and cannot push the count
        // below zero.
        if (instanceCount > 0 && projection != null) {
            instanceCount--;
            if (instanceCount == 0) {
                if (owned) {
                    projection.stop();
                }
                projection = null;
            }
        }
    }

    /**
     * Increment the instanceCount.
     */
    private synchronized void increment() {
        // Retaining after the last release does not bring the projection back; the count stays
        // unchanged.
        if (projection != null) {
            instanceCount++;
        }
    }

    /**
     * Releases the projection and checks for unbalanced retain / release calls.
     */
    synchronized void cleanup() {
        // Drops the projection whatever the count is; any count left over is only reported, not
        // reset.
        if (projection != null) {
            if (owned) {
                projection.stop();
            }
            projection = null;
        }
        if (instanceCount != 0) {
            Logging.e(String.format(Locale.US, "Unbalanced retain/release discovered in MediaProjection: %d", instanceCount));
        }
    }

    /**
     * Get the underlying android.media.projection.MediaProjection object.
     * @return MediaProjection object or null.
     */
    synchronized android.media.projection.MediaProjection getProjection()  {
        return this.projection;
    }

    /**
     * Call when no longer using the media projection.
     */
    void release() {
        decrement();
    }

    /**
     * Call to retain media projection for another use.
     * @return This object.
     */
    MediaProjection retain() {
        // Returns this so a new holder can take its share and keep the reference in one step.
        increment();
        return this;
    }
}
