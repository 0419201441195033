// Stand-in for React Native's ReactApplication (its runtime is native Android code that cannot load
// here): the application that holds the React Native host.
package com.facebook.react

/**
 * Implemented by the app's Application; the activity delegate reads the host from it.
 */
interface ReactApplication {
    val reactNativeHost: ReactNativeHost

    val reactHost: ReactHost
}
