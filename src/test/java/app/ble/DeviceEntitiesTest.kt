package app.ble

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.ble.operation.DeviceEntity
import app.ble.operation.DeviceStateObserver
import app.ble.result.CommandErrorReason
import app.ble.result.ConnectionErrorReason
import app.ble.result.Result
import app.context.AppContext
import app.device.protocol.DeviceState
import app.device.protocol.RequestPayload
import app.device.protocol.Response
import ble.device.BleRepository
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @Test
    fun scanTimesOutWithoutTheDeviceAndFindsItWhenItAdvertises() {
        assertEquals(Result.ConnectionError(ConnectionErrorReason.bleScanTimeout), run(DeviceDiscoveryEntity()).second)

        TreatmentDevice(mac, "BV Device").advertise()
        val (found, error) = run(DeviceDiscoveryEntity())
        assertEquals(null, error)
        assertTrue((found as DeviceDiscoveryEntity).connected)
        assertEquals(mac, BleRepository.instance.getDiscoveredDevice()?.macAddress)
        assertEquals("BV Device", BleRepository.instance.getDiscoveredDevice()?.modelFriendlyName)
    }

    @Test
    fun connectedDeviceAnswersCommandsUntilDisconnected() {
        val notReady = run(DeviceCommandEntity(RequestPayload.RequestDeviceVersion)).second
        assertEquals(Result.CommandError(CommandErrorReason.deviceNotReadyToReceiveCommands), notReady)

        TreatmentDevice(mac, "BV Device")
        val states = mutableListOf<DeviceState?>()
        val observer = DeviceStateObserver("test") { entity, _ -> states.add((entity as DeviceStateEntity).state) }
        DeviceStateEntity().registerObserver(observer)
        val info = DeviceInfo(mac, "BV Device", mac)
        val connections = mutableListOf<Pair<DeviceEntity?, Result?>>()
        DeviceConnectionEntity(info).execute(null) { entity, result -> connections.add(entity to result) }
        waitUntil { connections.isNotEmpty() }
        assertTrue((connections.single().first as DeviceConnectionEntity).connected)
        assertSame(info, BleRepository.instance.getConnectedDevice())
        assertEquals(DeviceState.READY_TO_USE, states.last())

        val version = (run(DeviceCommandEntity(RequestPayload.RequestDeviceVersion)).first as DeviceCommandEntity)
            .response
        assertEquals(mac, (version as Response.DeviceVersionResponse).macAddress)
        assertEquals(4, version.firmwareVersionMinor)
        val paused = run(DeviceCommandEntity(RequestPayload.PauseTreatment)).second
        assertEquals(Result.CommandError(CommandErrorReason.invalidState), paused)

        BleRepository.instance.disconnect()
        waitUntil { states.last() == DeviceState.DISCONNECTED }
        // The connection's observer was removed on READY_TO_USE, so the disconnect does not reach it.
        assertEquals(1, connections.size)
        BleRepository.instance.removeObserver(observer)
    }

    private fun run(entity: DeviceEntity): Pair<DeviceEntity?, Result?> {
        val results = mutableListOf<Pair<DeviceEntity?, Result?>>()
        entity.execute(null) { result, error -> results.add(result to error) }
        waitUntil { results.isNotEmpty() }
        return results.single()
    }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(300) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        fail("timed out")
    }
}
