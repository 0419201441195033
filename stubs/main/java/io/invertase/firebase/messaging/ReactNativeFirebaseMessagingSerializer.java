// Stand-in for React Native Firebase's messaging serializer (an npm source that needs the real React
// Native runtime): makes the messaging events for JS.
package io.invertase.firebase.messaging;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableMap;

import io.invertase.firebase.interfaces.NativeEvent;

public class ReactNativeFirebaseMessagingSerializer {
    public static final String EVENT_NEW_TOKEN = "messaging_token_refresh";

    public static NativeEvent newTokenToTokenEvent(String newToken) {
        WritableMap body = new JavaOnlyMap();
        body.putString("token", newToken);
        return new NativeEvent(EVENT_NEW_TOKEN, body);
    }
}
