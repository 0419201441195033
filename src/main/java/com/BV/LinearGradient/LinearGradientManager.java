/*
 * Registers the native gradient view with React Native. Each prop update from JS comes through a
 * ReactProp setter and is forwarded to the view, which rebuilds its gradient.
 */
package com.BV.LinearGradient;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Makes the gradient views of the JS LinearGradient component and passes its props on to them.
 */
public class LinearGradientManager extends SimpleViewManager<LinearGradientView> {

  /**
   * Must match the component name that the JS side asks for.
   */
  public static final String REACT_CLASS = "BVLinearGradient";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected LinearGradientView createViewInstance(ThemedReactContext context) {
    return new LinearGradientView(context);
  }

  /**
   * An array of int colors; the view draws nothing until it has at least two.
   */
  @ReactProp(name = "colors")
  public void setColors(LinearGradientView gradientView, ReadableArray colors) {
    gradientView.setColors(colors);
  }

  @ReactProp(name = "locations")
  public void setLocations(LinearGradientView gradientView, ReadableArray locations) {
    // Null clears the locations, so the colors spread evenly.
    gradientView.setLocations(locations);
  }

  @ReactProp(name = "startPoint")
  public void setStartPosition(LinearGradientView gradientView, ReadableArray startPos) {
    gradientView.setStartPosition(startPos);
  }

  @ReactProp(name = "endPoint")
  public void setEndPosition(LinearGradientView gradientView, ReadableArray endPos) {
    gradientView.setEndPosition(endPos);
  }
}
