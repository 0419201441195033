// Stand-in for the WebRTC EGL 1.4 base that the IVS SDK repackages (not served): keeps the shared
// context it was made with.
package com.amazonaws.ivs.webrtc;

import android.opengl.EGLContext;

/**
 * The EGL 1.4 EGL base.
 */
class EglBase14Impl implements EglBase {
  private EglBase.Context context;

  EglBase14Impl(EglBase.Context context) {
    this.context = context;
  }

  @Override
  public EglBase.Context getEglBaseContext() {
    return context;
  }

  @Override
  public void release() {
    // Unlike WebRTC, destroys no EGL context.
    context = null;
  }

  /**
   * An EGL 1.4 context.
   */
  public static class Context implements EglBase.Context {
    private final EGLContext eglContext;

    public Context(EGLContext eglContext) {
      this.eglContext = eglContext;
    }

    @Override
    public long getNativeEglContext() {
      return eglContext.getNativeHandle();
    }
  }
}
