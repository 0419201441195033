// Stand-in for React Native's ReadableMap: an object passed from JS.
package com.facebook.react.bridge;

public interface ReadableMap {
    boolean hasKey(String name);

    int getInt(String name);

    double getDouble(String name);

    String getString(String name);
}
