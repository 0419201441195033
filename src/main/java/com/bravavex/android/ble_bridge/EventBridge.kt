/*
 * Keeps one process-wide EventBridge that emits named events, with no payload, through the device
 * event emitter of the last ReactContext set; before setReactContext is called, events are
 * silently dropped.
 */
package com.bravavex.android.ble_bridge

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule

class EventBridge private constructor() {
    companion object {
        @Volatile
        private var instance: EventBridge? = null
        fun getInstance(): EventBridge {
            // Double-checked locking: the volatile field is read without a lock, then checked
            // again inside synchronized, so only one instance is created.
            return instance ?: synchronized(this) {
                instance ?: EventBridge().also { instance = it }
            }
        }
    }

    private var reactContext: ReactContext? = null

    fun setReactContext(reactContext: ReactContext) {
        this.reactContext = reactContext
    }

    fun sendEvent(event: String) {

        reactContext?.let {
            it.getJSModule( // this is where you borrow services like Event Emitter
                DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
            )
                ?.emit(event, null)
        }
    }
}
