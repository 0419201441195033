// Stand-in for React Native's DefaultReactHost: makes the new architecture's host for the app.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
    private class Host(val reactNativeHost: ReactNativeHost) : ReactHost

    @JvmStatic
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        Host(reactNativeHost)
}
