/*
 * Registers a device state observer with the shared BLE repository; the tag argument is unused,
 * and this class never assigns its own state field.
 */
package app.ble

import android.util.Log
import app.ble.operation.DeviceStateObserver
import app.ble.operation.Operation
import ble.device.BleRepository
import app.device.protocol.DeviceState

class DeviceStateEntity : Operation {
    private val repository = BleRepository.instance
    var state: DeviceState? = null

    override fun registerObserver(observer: DeviceStateObserver, tag: String?) {
        Log.d("BLE_DeviceStateEntity", "attempt to register observer $observer")
        repository.addObserver(observer)
    }
}
