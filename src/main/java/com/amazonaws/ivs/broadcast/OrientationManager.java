/*
 * Reports display rotation changes in radians through a callback, using orientation sensor events
 * only as the trigger. Each sensor reading is dropped if it is unknown or within π/4 of the last
 * notified value. Otherwise the display's rotation is read, and the callback fires only when it
 * differs from the last notified one. That value is volatile because the listener writes it while
 * getCurrentOrientation may read it on another thread.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

/**
 * Tracks display rotation changes and reports the new rotation in radians.
 * @hide
 */
class OrientationManager {
    private final WindowManager windowManager;
    private OrientationEventListener orientationListener;
    private volatile double lastNotifiedOrientation = 0.0;

    OrientationManager(Context context, TypedLambda<Double> onOrientationChanged){
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if(orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                    return;

                // ignore sensor readings within 45 degrees of the last notified orientation
                double gyroReading = (-Math.toRadians(orientation) + Math.PI * 2) % (Math.PI * 2);

                // Before this check, degrees are negated and wrapped into [0, 2π): 90 degrees
                // gives -π/2 + 2π = 3π/2.
                final double absErrorThreshold = Math.PI / 4;
                double absError = (Math.abs(gyroReading - lastNotifiedOrientation) % (Math.PI * 2));
                if ( absError < absErrorThreshold ) {
                    return;
                }

                double currentDisplayRotation = getDisplayOrientation();
                // the display rotation hasn't changed since we were last notified
                if( currentDisplayRotation == lastNotifiedOrientation ) {
                    return;
                }
                lastNotifiedOrientation = currentDisplayRotation;
                onOrientationChanged.op(lastNotifiedOrientation);
            }
        };

        // Without orientation support the listener stays off and lastNotifiedOrientation remains
        // 0.0.
        if (orientationListener.canDetectOrientation()) {
            lastNotifiedOrientation = getDisplayOrientation();
            orientationListener.enable();
        }
    }

    private double getDisplayOrientation(){
        // getRotation gives 0 to 3 quarter turns, so the result is 0, π/2, π or 3π/2; rotation 3
        // gives 3π/2.
        return ( windowManager.getDefaultDisplay().getRotation() * Math.PI / 2 ) % (Math.PI * 2);
    }

    double getCurrentOrientation(){
        return lastNotifiedOrientation;
    }

    void release(){
        if(orientationListener != null){
            orientationListener.disable();
            orientationListener = null;
        }
    }
}
