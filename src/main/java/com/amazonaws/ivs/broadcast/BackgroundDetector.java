/*
 * Registers activity lifecycle callbacks when the provider is created and keeps a count of started
 * activities minus stopped ones. After each start or stop it posts a check to the main thread.
 * When reporting is turned on through shouldReport, a count of zero reports "backgrounded" to
 * native code, and a later positive count reports "foregrounded" once. The provider's data methods
 * return null or 0.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

/**
 * Content provider that watches the application's activity lifecycle and
 * reports foreground/background changes to the native layer.
 */

@SuppressWarnings("unused")
public class BackgroundDetector extends ContentProvider {

    /**
     * Static and guarded by shouldReportLock; set through shouldReport(boolean) and read by the
     * posted checks.
     */
    private static boolean shouldReport = false;
    private static final Object shouldReportLock = new Object();
    /**
     * Changed directly in the lifecycle callbacks; each posted check reads the value current when
     * it runs, not the value at posting time.
     */
    private int activityCount = 0;
    /**
     * Starts true, so a foreground report is sent only after a background report has been sent.
     */
    private boolean alreadyReportedForeground = true;

    private Handler mainHandler;

    private static native void nativeOnAppBackgrounded(boolean backgrounded);

    static void dispatchAppBackgrounded(boolean backgrounded) {
        nativeOnAppBackgrounded(backgrounded);
    }

    protected static void shouldReport(boolean flag) {
        synchronized (shouldReportLock) {
            shouldReport = flag;
        }
    }

    @Override
    public boolean onCreate() {
        Context context = this.getContext();
        // Only an Application context can register callbacks. Otherwise mainHandler stays null,
        // nothing is registered, and onCreate still returns true.
        if (context != null && context.getApplicationContext() instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            mainHandler = new Handler(context.getMainLooper());
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        } else {
            Logging.w("Null or non-Application context; unable to analyze app lifecycle");
        }

        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // For example, stopping the only started activity brings the count from 1 to 0. If
            // reporting is on when the posted check runs, native code gets "backgrounded" and the
            // next start can report "foregrounded".
            activityCount--;
            mainHandler.post(() -> {
            synchronized (shouldReportLock) {
                if (shouldReport && activityCount == 0) {
                    dispatchAppBackgrounded(true);
                    alreadyReportedForeground = false;
                }
            }
            });
        }

        @Override
        public void onActivityStarted(Activity activity) {
            activityCount++;
            mainHandler.post(() -> {
            synchronized (shouldReportLock) {
                if (shouldReport && activityCount > 0 && alreadyReportedForeground == false) {
                    dispatchAppBackgrounded(false);
                    alreadyReportedForeground = true;
                }
            }
            });
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }
    };

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
