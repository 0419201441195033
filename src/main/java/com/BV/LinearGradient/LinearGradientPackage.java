/*
 * React Native package that contributes no native modules and exactly one view manager, a
 * LinearGradientManager.
 */
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/**
 * Linear Gradient Package
 */
public class LinearGradientPackage implements ReactPackage {

  @Override
  public List createNativeModules(
          ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }

  @Override
  public List createViewManagers(
          ReactApplicationContext reactContext) {
    // A fresh manager is built on each call and wrapped in an immutable single-element list.
    return Collections.singletonList(
            new LinearGradientManager()
    );
  }
}
