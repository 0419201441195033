// Stand-in for React Native's ReadableMap: an object passed from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
    int getInt(String name);

    double getDouble(String name);

    String getString(String name);
}
