// Stand-in for WebRTC's VideoFrame as the IVS SDK repackages it (not served): a frame and its
// buffer.
package com.amazonaws.ivs.webrtc;

import android.graphics.Matrix;

/**
 * A video frame and the buffer that holds its pixels.
 */
public abstract class VideoFrame {
  public abstract Buffer getBuffer();

  /**
   * The pixels of a frame.
   */
  public interface Buffer {
  }

  /**
   * Pixels held in an OpenGL texture.
   */
  public interface TextureBuffer extends Buffer {
    int getTextureId();

    Matrix getTransformMatrix();
  }
}
