package com.bravavex.android

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.f_2
import com.facebook.react.defaults.h_2
import com.facebook.react.j_2
import com.facebook.react.r_2
import com.facebook.soloader.SoLoader
import dh.a_2
import dh.b_2

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost =
        ReactHostConfig(this)

    override val reactHost: r_2
        get() = f_2.b(applicationContext, reactNativeHost)

    override fun onCreate() {
      super.onCreate()
      // Initialization order matters: this setup runs before native libraries are loaded and
      // before the instance manager is handed on.
      fh.a_2.a.c(this)
      SoLoader.l(this, false)
      y7.a_2.a(this, reactNativeHost.getReactInstanceManager())
    }
    private class ReactHostConfig(application: Application) : h_2(application) {
        private val enabledFlag = true
        private val disabledFlag = false

        /**
         * These two flags are fixed at build time; the first is always true and the second always
         * false.
         */
        override fun a(): Boolean? {
            return enabledFlag
        }

        override fun b(): Boolean {
            return disabledFlag
        }


        override fun getJSMainModuleName(): String =
            "index"

        /**
         * Manually added packages must not also be autolinked, or they would be registered twice.
         */
        override fun getPackages(): List<ReactPackage> =
            j_2(this).a().apply {
                // Packages added by hand on top of the autolinked list:
                add(b_2())
                add(a_2())
                add(oh.a_2())
            }

        /**
         * Developer support is off, so the bundle is loaded from the app rather than a dev server.
         */
        override fun getUseDeveloperSupport(): Boolean = false
    }
}
