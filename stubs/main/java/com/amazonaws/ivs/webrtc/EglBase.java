// Stand-in for the WebRTC EGL base that the IVS SDK repackages (not served): holds the shared EGL
// context that the platform's codec factories render with.
package com.amazonaws.ivs.webrtc;

/**
 * An EGL base: the EGL context that video frames are shared through.
 */
public interface EglBase {
  /**
   * The EGL context of an EGL base.
   */
  interface Context {
    long getNativeEglContext();
  }

  /**
   * Creates an EGL base sharing the given context; the EGL config attributes are not kept.
   */
  static EglBase create(Context sharedContext, int[] configAttributes) {
    // A null context stays null here; WebRTC creates a new one.
    return new EglBase14Impl(sharedContext);
  }

  Context getEglBaseContext();

  void release();
}
