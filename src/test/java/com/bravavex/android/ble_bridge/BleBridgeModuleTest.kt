/*
 * Drives BleBridgeModule as JS would, through its promise-taking methods, against Robolectric's
 * Bluetooth adapter and a TreatmentDevice that advertises on it. The single test walks the module
 * from having no scanner, through scan, connect, device state and command checks, to a firmware
 * update, and reads each step from the Answer its promise settled. The call helper passes in an
 * Answer and then polls it by wall clock while advancing the main looper and running any
 * DfuService the app started, so asynchronous answers and the whole DFU run can finish.
 * firmwareZip writes the package that updateFirmware is given.
 */
package com.bravavex.android.ble_bridge

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.bravavex.android.DfuService
import com.bravavex.android.MainActivity
import com.bravavex.android.MainApplication
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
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
    /**
     * This address is advertised by the device and is expected back inside the version response.
     */
    private val mac = "C4:7F:51:0A:12:3E"

    /** A JS promise: what the module answered. */
    private class Answer : Promise {
        /**
         * Either resolve or reject sets this flag, and call returns as soon as it is true.
         */
        var done = false
        var value: Any? = null
        /**
         * Only the reject code is kept and the message is dropped, so the tests compare codes
         * alone.
         */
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
    fun scanConnectionCommandsAndFirmwareAnswerThroughPromises() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val reactContext = (RuntimeEnvironment.getApplication() as MainApplication)
            .reactNativeHost.reactInstanceManager.currentReactContext!!
        val module = reactContext.getNativeModule(BleBridgeModule::class.java)!!

        // Bluetooth off (and no LE scanning without it): there is no scanner.
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        // With the adapter off and LE scanning not always available, startScan has no scanner and
        // rejects with bleDataSourceError.
        adapter.setEnabled(false)
        adapter.setBleScanAlwaysAvailable(false)
        assertEquals("bleDataSourceError", call(module::startScan).code)
        // With the adapter on but nothing advertising, the scan rejects with bleScanTimeout.
        adapter.setEnabled(true)
        assertEquals("bleScanTimeout", call(module::startScan).code)
        TreatmentDevice(mac, "BV Device").advertise()
        assertEquals(true, call(module::startScan).value)
        // connect is given null as its first argument and still resolves true once the scan has
        // found the device.
        assertEquals(true, call { module.connect(null, it) }.value)
        assertEquals("READY_TO_USE", call(module::getDeviceState).value)
        val version = call { module.sendCommand("RequestDeviceVersion", null, it) }.value as String
        assertTrue(version, version.startsWith("DeviceVersionResponse(") && version.contains(mac))
        // A known command that the current device state does not allow rejects with invalidState;
        // unknown names, or a command missing its parameters, reject with invalidCommand.
        assertEquals("invalidState", call { module.sendCommand("PauseTreatment", null, it) }.code)
        assertEquals("invalidCommand", call { module.sendCommand("Explode", null, it) }.code)
        assertEquals("invalidCommand", call { module.sendCommand("TreatmentCommand", null, it) }.code)
        // The map holds a treatmentHeadId but no treatment id, so the request is rejected.
        val noTreatmentId = JavaOnlyMap.of("treatmentHeadId", 1.0)
        assertEquals("invalidCommand", call { module.sendCommand("TreatmentRequest", noTreatmentId, it) }.code)

        // The update resolves true only after the DFU service has run, and the last progress event
        // must report 100.
        assertEquals(true, call { module.updateFirmware(firmwareZip(), it) }.value)
        val progress = reactContext.emittedEvents.filter { it.first == BleBridgeModule.FIRMWARE_PROGRESS }
        assertEquals(100, progress.last().second)
        // The result of disconnect is not checked, but call still waits for it to settle.
        call(module::disconnect)
    }

    /** A DFU zip: manifest, init packet (size and CRC-32 of the image) and the image. */
    private fun firmwareZip(): String {
        // The image is 400 bytes, each being its index times 5 truncated to a byte; for example
        // index 60 gives 300, which is stored as 44.
        val image = ByteArray(400) { (it * 5).toByte() }
        // The init packet is 8 little-endian bytes: the image size, so 400 is written as 90 01 00
        // 00, followed by the image's CRC-32 as an int.
        val init = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(image.size).putInt(CRC32().apply { update(image) }.value.toInt()).array()
        val file = File.createTempFile("firmware", ".zip")
        ZipOutputStream(file.outputStream()).use { zip ->
            mapOf(
                "manifest.json" to "{\"manifest\":{\"application\":{\"bin_file\":\"a.bin\",\"dat_file\":\"a.dat\"}}}".toByteArray(),
                "a.dat" to init,
                "a.bin" to image
            ).forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(content)
            }
        }
        return file.path
    }

    private fun call(method: (Promise) -> Unit): Answer {
        val answer = Answer()
        method(answer)
        // Connections and the DFU service run on real threads: wait by the wall clock, not a count.
        val end = System.nanoTime() + 60_000_000_000
        while (System.nanoTime() < end) {
            if (answer.done) return answer
            // The DFU service the app starts is run as the system would run it.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
                Robolectric.buildService(DfuService::class.java, it).create().startCommand(0, 1)
            }
            // This advances the main looper's clock by 100 ms so posted and delayed tasks run, and
            // the short sleep gives the real threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // fail throws an AssertionError, so the return after it only satisfies the declared return
        // type.
        fail("no answer")
        return answer
    }
}
