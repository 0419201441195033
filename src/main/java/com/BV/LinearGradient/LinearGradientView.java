package com.BV.LinearGradient;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import com.facebook.react.bridge.ReadableArray;

/**
 * Fills itself with a linear gradient of its colors, placed at the given locations (0 to 1, or
 * spread evenly when absent), from the start point to the end point (fractions of its size; top
 * centre to bottom centre by default).
 */
public class LinearGradientView extends View {
  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /**
   * Null until setColors is called; no shader is built before then.
   */
  private int[] mColors;
  private float[] mLocations;
  private float[] mStartPos = {0.5f, 0f};
  private float[] mEndPos = {0.5f, 1f};

  public LinearGradientView(Context context) {
    super(context);
  }

  public void setColors(ReadableArray colors) {
    // colors must not be null, unlike locations, which may be.
    mColors = new int[colors.size()];
    for (int i = 0; i < mColors.length; i++) {
      mColors[i] = colors.getInt(i);
    }
    drawGradient();
  }

  public void setLocations(ReadableArray locations) {
    // Null means evenly spread stops, which LinearGradient accepts as a null positions array.
    mLocations = null;
    if (locations != null) {
      mLocations = new float[locations.size()];
      for (int i = 0; i < mLocations.length; i++) {
        mLocations[i] = (float) locations.getDouble(i);
      }
    }
    drawGradient();
  }

  public void setStartPosition(ReadableArray startPos) {
    // Only the first two entries are read; an array shorter than two makes getDouble throw.
    mStartPos = new float[]{(float) startPos.getDouble(0), (float) startPos.getDouble(1)};
    drawGradient();
  }

  public void setEndPosition(ReadableArray endPos) {
    mEndPos = new float[]{(float) endPos.getDouble(0), (float) endPos.getDouble(1)};
    drawGradient();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The shader is in pixels, so it has to be rebuilt whenever the size changes.
    drawGradient();
  }

  /** Builds the shader for the current size; a gradient needs two colors and a location each. */
  private void drawGradient() {
    // E.g. three colors with two locations draws nothing, rather than letting LinearGradient
    // throw.
    if (mColors == null || mColors.length < 2 || (mLocations != null && mLocations.length != mColors.length)) {
      mPaint.setShader(null);
    } else {
      // E.g. at 200x100 with the default points the line runs from (100, 0) to (100, 100).
      mPaint.setShader(new LinearGradient(
          mStartPos[0] * getWidth(), mStartPos[1] * getHeight(),
          mEndPos[0] * getWidth(), mEndPos[1] * getHeight(),
          mColors, mLocations, Shader.TileMode.CLAMP));
    }
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // Without a shader the rect is skipped instead of painted in the paint's default black.
    if (mPaint.getShader() != null) {
      canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
  }
}
