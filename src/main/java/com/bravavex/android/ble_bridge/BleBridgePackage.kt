package com.bravavex.android.ble_bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * The app's own package, added by hand in MainApplication: it registers the BLE bridge module.
 */
class BleBridgePackage : ReactPackage {
    /**
     * Each call builds a new module, and that module hands EventBridge this React context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BleBridgeModule(reactContext))

    /**
     * The package registers no native views.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> =
        emptyList()
}
