// Stand-in for React Native Firebase's NativeEvent (an npm source that needs the real React Native
// runtime): an event for JS, its name and body.
package io.invertase.firebase.interfaces;

import com.facebook.react.bridge.WritableMap;

public class NativeEvent {
    private final String mEventName;
    private final WritableMap mEventBody;

    public NativeEvent(String eventName, WritableMap eventBody) {
        mEventName = eventName;
        mEventBody = eventBody;
    }

    public String getEventName() {
        return mEventName;
    }

    public WritableMap getEventBody() {
        return mEventBody;
    }
}
