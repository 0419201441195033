/*
 * Wraps an EGL context, config and display supplied by the caller into a root EglBase, whose
 * context is then shared by the video decoder and encoder factories and exposed through the
 * getters. The constructor builds an EGL config attribute list from the given config, creates the
 * root EglBase with it and initializes ContextUtils. release() frees the root EglBase.
 */
package com.amazonaws.ivs.webrtc;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.os.Build;

class IVSPeerConnectionPlatform {
  private final EglBase rootEglBase;
  /**
   * Kept so getEglConfigAttrs returns the exact list the root EglBase was created with.
   */
  private final int[] mEglConfigAttrs;

  public IVSPeerConnectionPlatform(Context context, EGLContext mEGLContext, EGLConfig mEGLConfig, EGLDisplay mEglDisplay) {
    EglBase14Impl.Context eglContext = new EglBase14Impl.Context(mEGLContext);
    // Must run before EglBase.create, which takes these attributes.
    mEglConfigAttrs = makeEglConfigAttributes(mEglDisplay, mEGLConfig);
    rootEglBase = EglBase.create(eglContext, mEglConfigAttrs);
    ContextUtils.initialize(context);
  }

  /**
   * Throws IllegalStateException unless the frame's buffer is a VideoFrame.TextureBuffer;
   * getTransformMatrix applies the same check.
   */
  public static int getTextureId(VideoFrame videoFrame) {
    VideoFrame.Buffer videoBuffer = videoFrame.getBuffer();
    if (!(videoBuffer instanceof VideoFrame.TextureBuffer)) {
      throw new IllegalStateException("video frame is not texture frame");
    }

    return ((VideoFrame.TextureBuffer) videoBuffer).getTextureId();
  }

  public static Matrix getTransformMatrix(VideoFrame videoFrame) {
    VideoFrame.Buffer videoBuffer = videoFrame.getBuffer();
    if (!(videoBuffer instanceof VideoFrame.TextureBuffer)) {
      throw new IllegalStateException("video frame is not texture frame");
    }

    return ((VideoFrame.TextureBuffer) videoBuffer).getTransformMatrix();
  }

  /**
   * Copies the alpha size from the given config and narrows its renderable-type bitmask to one
   * OpenGL ES bit by comparing against the bit values: a mask of 0x45 (ES, ES2 and ES3) is at
   * least 0x40 and becomes the ES3 bit, while 0x05 becomes the ES2 bit.
   */
  private int[] makeEglConfigAttributes(EGLDisplay mEglDisplay, EGLConfig mEGLConfig) {
    int[] alphaSize = {0};
    EGL14.eglGetConfigAttrib(mEglDisplay, mEGLConfig, EGL14.EGL_ALPHA_SIZE, alphaSize, 0);

    int[] renderableType = {0};
    EGL14.eglGetConfigAttrib(mEglDisplay, mEGLConfig, EGL14.EGL_RENDERABLE_TYPE, renderableType, 0);

    // Reduce to the single highest supported OpenGL ES bit
    if (renderableType[0] >= EGLExt.EGL_OPENGL_ES3_BIT_KHR) {
      renderableType[0] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
    } else if (renderableType[0] >= EGL14.EGL_OPENGL_ES2_BIT) {
      renderableType[0] = EGL14.EGL_OPENGL_ES2_BIT;
    } else {
      renderableType[0] = EGL14.EGL_OPENGL_ES_BIT;
    }

    // Colour channels are fixed at 8 bits, and the list ends with EGL_NONE, as EGL requires for
    // attribute lists.
    return new int[]{
        EGL14.EGL_RED_SIZE, 8,
        EGL14.EGL_GREEN_SIZE, 8,
        EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_ALPHA_SIZE, alphaSize[0],
        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
        EGL14.EGL_RENDERABLE_TYPE, renderableType[0],
        EGLExt.EGL_RECORDABLE_ANDROID, 1,
        EGL14.EGL_NONE
    };
  }

  public VideoDecoderFactory createVideoDecoderFactory() {
    // The filter returns false for codec names starting with the HiSilicon OMX prefix, so those
    // decoders are left out.
    return new IVSVideoDecoderFactory(rootEglBase.getEglBaseContext(), mediaCodecInfo -> {
      String codecName = mediaCodecInfo.getName();

      // HUAWEI HiSilicon
      final String hisilHwVendor = "OMX.hisi.";
      boolean isOmxHisi = codecName.startsWith(hisilHwVendor);

      return !isOmxHisi;
    });
  }

  public VideoEncoderFactory createVideoEncoderFactory() {
    // Excludes the Qualcomm AVC encoder only on the two listed device models, matched exactly and
    // case-sensitively, and excludes every HiSilicon OMX encoder.
    return new IVSVideoEncoderFactory(rootEglBase.getEglBaseContext(), false, false, mediaCodecInfo -> {
      String codecName = mediaCodecInfo.getName();

      // The Qualcomm AVC encoder is excluded on these devices
      boolean isSonySO02K = Build.MANUFACTURER.equals("Sony") && Build.MODEL.equals("SO-02K");
      boolean isGooglePixel2Xl = Build.MANUFACTURER.equals("Google") && Build.MODEL.equals("Pixel 2 XL");

      boolean isQcomVideoCodecAvc = codecName.equals("OMX.qcom.video.encoder.avc");
      boolean excludeSnapdragon400And600 = isQcomVideoCodecAvc && (isSonySO02K || isGooglePixel2Xl);

      // HUAWEI HiSilicon
      final String hisilHwVendor = "OMX.hisi.";
      boolean isOmxHisi = codecName.startsWith(hisilHwVendor);

      return !excludeSnapdragon400And600 && !isOmxHisi;
    });
  }

  public EglBase.Context getEglBaseContext() {
    return rootEglBase.getEglBaseContext();
  }

  public int[] getEglConfigAttrs() {
    return mEglConfigAttrs;
  }

  public long getNativeEglContext() {
    return rootEglBase.getEglBaseContext().getNativeEglContext();
  }

  public void release() {
    rootEglBase.release();
  }
}
