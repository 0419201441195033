// Stand-in for React Native Firebase's event emitter (an npm source that needs the real React Native
// runtime): sends its events to JS through the React context's device event emitter, keeping them
// until a React context is attached.
package io.invertase.firebase.common;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

import io.invertase.firebase.interfaces.NativeEvent;

public class ReactNativeFirebaseEventEmitter {
    private static final ReactNativeFirebaseEventEmitter sharedInstance = new ReactNativeFirebaseEventEmitter();
    private final List<NativeEvent> pendingEvents = new ArrayList<>();
    private ReactContext reactContext;

    public static ReactNativeFirebaseEventEmitter getSharedInstance() {
        return sharedInstance;
    }

    /** Called by the Firebase module when its React context starts; pending events go out then. */
    public synchronized void attachReactContext(ReactContext reactContext) {
        this.reactContext = reactContext;
        for (NativeEvent event : pendingEvents) {
            emit(event);
        }
        pendingEvents.clear();
    }

    public synchronized void sendEvent(NativeEvent event) {
        // Sent once a context exists; React Native Firebase also waits for JS to listen.
        if (reactContext == null) {
            pendingEvents.add(event);
        } else {
            emit(event);
        }
    }

    private void emit(NativeEvent event) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(event.getEventName(), event.getEventBody());
    }
}
