// Stand-in for React Native's Flipper hook (a debug tool, not served here): its release form, which
// does nothing.
package com.facebook.react.flipper

import android.content.Context
import com.facebook.react.ReactInstanceManager

object ReactNativeFlipper {
    @JvmStatic
    fun initializeFlipper(context: Context, reactInstanceManager: ReactInstanceManager) {
    }
}
