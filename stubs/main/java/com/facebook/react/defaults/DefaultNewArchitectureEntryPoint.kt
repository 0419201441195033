// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new architecture's switches, off
// because nothing loads it.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /**
     * Fixed false here; React Native's is set by load().
     */
    @JvmStatic
    val fabricEnabled: Boolean = false
}
