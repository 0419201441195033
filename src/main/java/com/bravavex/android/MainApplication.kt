/*
 * Sets up the React Native application process: on start it stores the application in AppContext,
 * loads native libraries with SoLoader and passes the host's React instance manager to Flipper.
 * The private ReactHostConfig supplies the JS entry module, the package list and the feature
 * flags, and reactHost is built from that same host.
 */
package com.bravavex.android

import android.app.Application
import app.context.AppContext
import com.bravavex.android.ble_bridge.BleBridgePackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactHost
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.flipper.ReactNativeFlipper
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {
    override val reactNativeHost: ReactNativeHost =
        ReactHostConfig(this)

    /**
     * Evaluated on every read, always from the reactNativeHost above, so both properties share one
     * configuration.
     */
    override val reactHost: ReactHost
        get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
      super.onCreate()
      AppContext.set(this)
      SoLoader.init(this, false)
      // Runs after SoLoader.init, so native libraries are set up before the instance manager is
      // requested from the host.
      ReactNativeFlipper.initializeFlipper(this, reactNativeHost.getReactInstanceManager())
    }
    private class ReactHostConfig(application: Application) : DefaultReactNativeHost(application) {
        override val isHermesEnabled: Boolean?
            get() {
                return true
            }

        override val isNewArchEnabled: Boolean
            get() {
                return false
            }


        override fun getJSMainModuleName(): String =
            "index"

        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
                // Packages added by hand on top of the autolinked list:
                add(BleBridgePackage())
            }

        /**
         * Developer support stays off in every build type.
         */
        override fun getUseDeveloperSupport(): Boolean = false
    }
}
