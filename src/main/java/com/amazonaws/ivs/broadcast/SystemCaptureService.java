package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * The foreground service that holds a screen and system audio capture. Apps extend it and pass
 * its class to Session.createSystemCaptureSources.
 */
public class SystemCaptureService extends Service {
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new CaptureBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private class CaptureBinder extends Binder implements ISystemCaptureService {
        @Override
        public void prepare(Session session, Notification notification) {
            // The notification ID is fixed, so a second prepare updates the same foreground
            // notification instead of adding one.
            startForeground(NOTIFICATION_ID, notification);
        }

        @Override
        public Context getContext() {
            // The service itself, so callers use it as the Context for the capture.
            return SystemCaptureService.this;
        }
    }
}
