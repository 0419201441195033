package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;

/**
 * What the binder of a {@link SystemCaptureService} offers the session that binds it.
 */
interface ISystemCaptureService {
    /**
     * Brings the service to the foreground with the notification, for the session's capture.
     */
    void prepare(Session session, Notification notification);

    /**
     * @return the service's context, from which the screen capture is made.
     */
    Context getContext();
}
