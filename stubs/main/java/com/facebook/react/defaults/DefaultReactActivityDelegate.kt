// Stand-in for React Native's DefaultReactActivityDelegate: the delegate with the new renderer's
// switch (the stand-in has only the one renderer).
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
    activity: ReactActivity,
    mainComponentName: String,
    val fabricEnabled: Boolean = false
) : ReactActivityDelegate(activity, mainComponentName)
