// Stand-in for React Native's ViewManager: makes the native view for a JS component name.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    /** The JS component name this manager makes views for. */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }
}
