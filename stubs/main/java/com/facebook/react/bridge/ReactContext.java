// Stand-in for React Native's ReactContext: the context of a React instance; its device event emitter
// keeps each event it emits, in order, since no JS runs here to receive them.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactContext extends ContextWrapper {
    private final List<Pair<String, Object>> mEmittedEvents = Collections.synchronizedList(new ArrayList<>());
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter =
            (eventName, data) -> mEmittedEvents.add(Pair.create(eventName, data));
    private List<NativeModule> mNativeModules = Collections.emptyList();

    public ReactContext(Context base) {
        super(base);
    }

    /** The JS module for the interface; the device event emitter is the one JS module here. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Other interfaces throw ClassCastException here; React Native gives every interface a
        // proxy into JS.
        return jsInterface.cast(mEmitter);
    }

    /** The events emitted to JS so far, each as its name and data. */
    public List<Pair<String, Object>> getEmittedEvents() {
        return mEmittedEvents;
    }

    public void setNativeModules(List<NativeModule> nativeModules) {
        mNativeModules = nativeModules;
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }
}
