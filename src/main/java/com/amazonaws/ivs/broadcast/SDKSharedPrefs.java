/*
 * Gives the SDK one named preferences file, private to the app.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own private preferences file.
 */
class SDKSharedPrefs {
    private static final String NAME = "com.amazonaws.ivs.broadcast";

    static SharedPreferences getSharedPrefs(Context context) {
        // Each call with the same name returns the same file.
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
