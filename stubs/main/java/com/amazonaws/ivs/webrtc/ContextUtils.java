// Stand-in for WebRTC's ContextUtils as the IVS SDK repackages it (not served): keeps the
// application context.
package com.amazonaws.ivs.webrtc;

import android.content.Context;

/**
 * Holds the application context for the WebRTC classes.
 */
public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
