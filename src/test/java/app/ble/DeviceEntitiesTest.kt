/*
 * Runs the device entities end to end under Robolectric: scanning, connecting, sending commands,
 * disconnecting and a firmware update, each against a TreatmentDevice made with the test's MAC
 * address. Every entity goes through start, which records each callback's (result, error) pair in
 * a list, and run, which waits for exactly one pair. waitUntil polls by the wall clock, idling the
 * main looper and starting any service the app asked for. The repository is reached through
 * BleRepository.instance in every test, so state and observers carry over unless a test removes
 * them.
 */
package app.ble

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.ble.operation.DeviceEntity
import app.ble.operation.DeviceStateObserver
import app.ble.result.CommandErrorReason
import app.ble.result.ConnectionErrorReason
import app.ble.result.FirmwareErrorReason
import app.ble.result.Result
import app.context.AppContext
import app.device.protocol.DeviceState
import app.device.protocol.RequestPayload
import app.device.protocol.Response
import ble.device.BleRepository
import com.bravavex.android.DfuService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.TreatmentDevice

@RunWith(RobolectricTestRunner::class)
class DeviceEntitiesTest {
    private val mac = "C4:7F:51:0A:12:3E"

    @Before
    fun setUp() {
        AppContext.set(RuntimeEnvironment.getApplication())
        // With the adapter enabled, failures come from the device side, not from Bluetooth being
        // off; the second test relies on this when it asserts no link while Bluetooth is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @Test
    fun scanTimesOutWithoutTheDeviceAndFindsItWhenItAdvertises() {
        // Before anything advertises, the scan ends with the bleScanTimeout connection error;
        // second takes the error half of the pair.
        assertEquals(Result.ConnectionError(ConnectionErrorReason.bleScanTimeout), run(DeviceDiscoveryEntity()).second)

        // Once the device advertises, the next scan succeeds and the repository keeps the
        // discovered device and the SCAN_DEVICE_FOUND state.
        TreatmentDevice(mac, "BV Device").advertise()
        val (found, error) = run(DeviceDiscoveryEntity())
        assertEquals(null, error)
        assertTrue((found as DeviceDiscoveryEntity).connected)
        assertEquals(mac, BleRepository.instance.getDiscoveredDevice()?.macAddress)
        assertEquals("BV Device", BleRepository.instance.getDiscoveredDevice()?.modelFriendlyName)
        assertEquals(DeviceState.SCAN_DEVICE_FOUND, BleRepository.instance.getDeviceState())
    }

    @Test
    fun connectedDeviceAnswersCommandsUntilDisconnected() {
        // A command sent before any connection fails with deviceNotReadyToReceiveCommands.
        val notReady = run(DeviceCommandEntity(RequestPayload.RequestDeviceVersion)).second
        assertEquals(Result.CommandError(CommandErrorReason.deviceNotReadyToReceiveCommands), notReady)

        assertFalse("Bluetooth is on but no device is linked", BleRepository.instance.isConnected)
        // The device is created without advertise: connecting to a known DeviceInfo needs no prior
        // scan.
        TreatmentDevice(mac, "BV Device")
        val states = mutableListOf<DeviceState?>()
        // Records each state the observer sees; the error argument is ignored.
        val observer = DeviceStateObserver("test") { entity, _ -> states.add((entity as DeviceStateEntity).state) }
        DeviceStateEntity().registerObserver(observer)
        val info = DeviceInfo(mac, "BV Device", mac)
        // start rather than run, because this list is checked again after the disconnect to show
        // no second callback arrived.
        val connections = start(DeviceConnectionEntity(info))
        waitUntil { connections.isNotEmpty() }
        assertTrue((connections.single().first as DeviceConnectionEntity).connected)
        // assertSame: the repository keeps the very DeviceInfo object that was passed in.
        assertSame(info, BleRepository.instance.getConnectedDevice())
        assertEquals(DeviceState.READY_TO_USE, states.last())
        assertTrue(BleRepository.instance.isConnected)

        // The device sends the test MAC back in its version response, with minor version 4.
        val version = (run(DeviceCommandEntity(RequestPayload.RequestDeviceVersion)).first as DeviceCommandEntity)
            .response
        assertEquals(mac, (version as Response.DeviceVersionResponse).macAddress)
        assertEquals(4, version.firmwareVersionMinor)
        // PauseTreatment with no treatment started fails with invalidState.
        val paused = run(DeviceCommandEntity(RequestPayload.PauseTreatment)).second
        assertEquals(Result.CommandError(CommandErrorReason.invalidState), paused)

        BleRepository.instance.disconnect()
        // The state change arrives asynchronously, so the test waits for the observer to record
        // DISCONNECTED.
        waitUntil { states.last() == DeviceState.DISCONNECTED }
        assertFalse(BleRepository.instance.isConnected)
        // The connection's observer was removed on READY_TO_USE, so the disconnect does not reach it.
        assertEquals(1, connections.size)
        // Unregisters the observer so it records no states from later tests through the shared
        // repository.
        BleRepository.instance.removeObserver(observer)
    }

    @Test
    fun firmwareUpdateRefusesACorruptImageThenCompletes() {
        TreatmentDevice(mac, "BV Device")
        run(DeviceConnectionEntity(DeviceInfo(mac, "BV Device", mac)))
        // A fixed 600-byte pattern where byte i is i * 7 truncated, e.g. byte 40 is 280, stored as
        // 24.
        val image = ByteArray(600) { (it * 7).toByte() }
        val dfu = DfuService::class.java
        // The init packet describes image, but the sent file differs in byte 100, so the update
        // fails with fduError.
        val corrupt = start(DeviceUpdateFirmwareEntity(zip(image, image.copyOf().also { it[100]++ }), dfu) {})
        waitUntil { corrupt.isNotEmpty() }
        assertEquals(Result.FirmwareError(FirmwareErrorReason.fduError), corrupt.single().second)

        val progress = mutableListOf<Int>()
        // Both parts hold the same bytes, so the update completes and the last progress reported
        // is 100.
        val updates = start(DeviceUpdateFirmwareEntity(zip(image, image), dfu) { progress.add(it) })
        waitUntil { updates.isNotEmpty() }
        assertTrue((updates.single().first as DeviceUpdateFirmwareEntity).completed)
        assertEquals(100, progress.last())
        // Both listeners are gone: a further completion broadcast reaches neither entity.
        val completed = Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, mac)
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
            .sendBroadcast(completed.putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED))
        // LocalBroadcastManager delivers through the main looper, so it is idled before the sizes
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // Each list still holds only the pair it had before the extra broadcast.
        assertEquals(listOf(1, 1), listOf(corrupt.size, updates.size))
        // The device reboots into the new firmware and the app's link comes back.
        waitUntil { BleRepository.instance.getDeviceState() == DeviceState.READY_TO_USE }
        BleRepository.instance.disconnect()
        waitUntil { BleRepository.instance.getDeviceState() == DeviceState.DISCONNECTED }
    }

    /** A DFU zip whose init packet describes image and whose firmware file holds sent. */
    private fun zip(image: ByteArray, sent: ByteArray): String {
        val file = File.createTempFile("firmware", ".zip")
        // CRC32 returns an unsigned value in a Long; toInt keeps its low 32 bits for putInt.
        val crc = CRC32().apply { update(image) }.value.toInt()
        // The manifest names a.bin and a.dat; a.dat holds the image size then its CRC, both
        // little-endian, so for 600 bytes it starts 58 02 00 00.
        val files = mapOf(
            "manifest.json" to "{\"manifest\":{\"application\":{\"bin_file\":\"a.bin\",\"dat_file\":\"a.dat\"}}}",
            "a.dat" to ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(image.size).putInt(crc).array(),
            "a.bin" to sent
        )
        ZipOutputStream(file.outputStream()).use { zip ->
            files.forEach { (name, content) ->
                zip.putNextEntry(ZipEntry(name))
                // Byte arrays are written as they are; the manifest string is written as its
                // bytes.
                zip.write(content as? ByteArray ?: content.toString().toByteArray())
            }
        }
        return file.path
    }

    /**
     * The list grows on every callback, so a caller can see both the answer and any extra
     * callbacks; null goes where the bridge module passes its name.
     */
    private fun start(entity: DeviceEntity) = mutableListOf<Pair<DeviceEntity?, Result?>>().also { results ->
        entity.execute(null) { result, error -> results.add(result to error) }
    }

    /**
     * single fails the test if more than one pair has arrived when the wait ends.
     */
    private fun run(entity: DeviceEntity) = start(entity).also { waitUntil { it.isNotEmpty() } }.single()

    private fun waitUntil(condition: () -> Boolean) {
        // Connections and the DFU service run on real threads: wait by the wall clock, not a count.
        val end = System.nanoTime() + 60_000_000_000
        while (System.nanoTime() < end) {
            if (condition()) return
            // A service the app starts (the DFU service) is run as the system would run it.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
                // Creates the requested DfuService and delivers its start intent with flags 0 and
                // start id 1, so the update actually runs.
                Robolectric.buildService(DfuService::class.java, it).create().startCommand(0, 1)
            }
            // Runs main-looper tasks due in the next 100 ms of shadow time, then sleeps briefly so
            // background threads can move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        fail("timed out")
    }
}

