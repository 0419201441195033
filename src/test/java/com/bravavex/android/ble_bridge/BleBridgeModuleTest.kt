package com.bravavex.android.ble_bridge

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.bravavex.android.MainActivity
import com.bravavex.android.MainApplication
import com.facebook.react.bridge.Promise
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.TreatmentDevice

@RunWith(RobolectricTestRunner::class)
class BleBridgeModuleTest {
    private val mac = "C4:7F:51:0A:12:3E"

    /** A JS promise: what the module answered. */
    private class Answer : Promise {
        var done = false
        var value: Any? = null
        var code: String? = null

        override fun resolve(value: Any?) {
            this.value = value
            done = true
        }

        override fun reject(code: String, message: String) {
            this.code = code
            done = true
        }
    }

    @Test
    fun scanConnectionAndCommandsAnswerThroughPromises() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val reactContext = (RuntimeEnvironment.getApplication() as MainApplication)
            .reactNativeHost.reactInstanceManager.currentReactContext!!
        val module = reactContext.getNativeModule(BleBridgeModule::class.java)!!

        assertEquals("bleScanTimeout", call(module::startScan).code)
        TreatmentDevice(mac, "BV Device").advertise()
        assertEquals(true, call(module::startScan).value)
        assertEquals(true, call { module.connect(null, it) }.value)
        assertEquals("READY_TO_USE", call(module::getDeviceState).value)
        val version = call { module.sendCommand("RequestDeviceVersion", null, it) }.value as String
        assertTrue(version, version.startsWith("DeviceVersionResponse(") && version.contains(mac))
        assertEquals("invalidState", call { module.sendCommand("PauseTreatment", null, it) }.code)
        assertEquals("invalidCommand", call { module.sendCommand("Explode", null, it) }.code)
        call(module::disconnect)
    }

    private fun call(method: (Promise) -> Unit): Answer {
        val answer = Answer()
        method(answer)
        repeat(300) {
            if (answer.done) return answer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        fail("no answer")
        return answer
    }
}
