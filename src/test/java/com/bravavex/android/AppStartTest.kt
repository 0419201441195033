/*
 * Boots MainApplication and MainActivity under Robolectric and checks what the running app
 * exposes: the React root view, the native modules and view managers its React instance
 * registered, and the broadcast receivers the application holds. A second test sends Bluetooth
 * state broadcasts to the application and reads back which events reached JS. Each test gets the
 * application first and then builds the activity with setup(). The React context is read only
 * after that, and it is dereferenced with !!, so a test throws if no context exists by then.
 */
package com.bravavex.android

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import app.context.AppContext
import com.facebook.react.ReactRootView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android does (MainApplication, then MainActivity) and prints what it shows and
 * registers; README's start command runs this class.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStarts() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // setup() drives the activity through create, start, resume and visible, so isResumed is
        // expected to be true below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val rootView = shadowOf(activity).contentView as ReactRootView
        val instanceManager = app.reactNativeHost.reactInstanceManager
        val reactContext = instanceManager.currentReactContext!!
        // Each receiver becomes its simple class name followed by its filter's actions, e.g.
        // "BluetoothStatus [android.bluetooth.adapter.action.STATE_CHANGED]", which is the form
        // compared in the last assertion.
        val receivers = shadowOf(app).registeredReceivers
            .map { "${it.broadcastReceiver.javaClass.simpleName} ${it.intentFilter.actionsIterator().asSequence().toList()}" }
        // The printed lines are only for a reader of the output; the assertions below decide pass
        // or fail.
        println("application: ${app.javaClass.name}")
        println("activity: ${activity.javaClass.name}, resumed: ${activity.isResumed}")
        println("shows: root view of JS component ${rootView.jsModuleName} (bundle ${instanceManager.jsMainModuleName})")
        println("packages: ${instanceManager.packages.map { it.javaClass.simpleName }}")
        println("native modules: ${reactContext.nativeModules.map { it.name }}")
        println("view managers: ${instanceManager.viewManagers.map { it.name }}")
        println("receivers: $receivers")

        // MainApplication must have handed itself to AppContext during startup, and the very same
        // instance must come back.
        assertSame(app, AppContext.context())
        assertTrue(activity.isResumed)
        assertEquals("BravaVex", rootView.jsModuleName)
        // These lists are exact, so any added view manager, native module or receiver changes them
        // and fails the test.
        assertEquals(listOf("BVLinearGradient"), instanceManager.viewManagers.map { it.name })
        assertEquals(listOf("BleBridge"), reactContext.nativeModules.map { it.name })
        assertEquals(listOf("BluetoothStatus [${BluetoothAdapter.ACTION_STATE_CHANGED}]"), receivers)
    }

    @Test
    fun bluetoothOffAndOnReachJs() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val reactContext = app.reactNativeHost.reactInstanceManager.currentReactContext!!

        // Three states are sent but only two events are expected, so TURNING_OFF must produce no
        // event, while OFF and ON map to bluetoothOff and bluetoothOn in that order.
        for (state in listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        }
        // The broadcasts are delivered on the main looper, and idling it runs them before the
        // events are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("bluetoothOff", "bluetoothOn"), reactContext.emittedEvents.map { it.first })
    }
}
