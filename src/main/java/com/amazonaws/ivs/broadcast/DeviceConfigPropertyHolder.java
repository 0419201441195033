/*
 * Wraps a native handle for looking up configuration values by key as Boolean, Double, String or
 * parsed JSON. Every native access and release happens under mLock, so a lookup cannot overlap
 * release.
 */
package com.amazonaws.ivs.broadcast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 */
class DeviceConfigPropertyHolder {
    final private Object mLock = new Object();
    private long mHandle;

    private DeviceConfigPropertyHolder(long handle) {
        mHandle = handle;
    }

    void release() {
        synchronized (mLock) {
            // The zero check makes repeated release calls a no-op.
            if (mHandle != 0) {
                releaseImpl(mHandle);
                mHandle = 0;
            }
        }
    }

    Boolean getBooleanValue(String key) {
        synchronized (mLock) {
            return getBooleanValueImpl(mHandle, key);
        }
    }

    Double getNumberValue(String key) {
        synchronized (mLock) {
            return getNumberValueImpl(mHandle, key);
        }
    }

    String getStringValue(String key) {
        synchronized (mLock) {
            return getStringValueImpl(mHandle, key);
        }
    }

    JSONObject getJsonObjectValue(String key) throws JSONException {
        // The string is fetched under the lock and parsed outside it; a null value returns null,
        // and text that is not a JSON object throws JSONException.
        final String value = getStringValue(key);
        if (value == null) {
            return null;
        }
        return new JSONObject(value);
    }

    private native void releaseImpl(long handle);
    private native Boolean getBooleanValueImpl(long handle, String key);
    private native Double getNumberValueImpl(long handle, String key);
    private native String getStringValueImpl(long handle, String key);
}
