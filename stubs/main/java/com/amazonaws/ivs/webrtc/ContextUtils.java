// Stand-in for WebRTC's ContextUtils as the IVS SDK repackages it (not served): the SDK hands it the
// application context, which nothing here reads.
package com.amazonaws.ivs.webrtc;

import android.content.Context;

/**
 * Takes the application context for the WebRTC classes.
 */
public class ContextUtils {
  /**
   * Keeps nothing, unlike WebRTC, which stores the context.
   */
  public static void initialize(Context context) {
  }
}
