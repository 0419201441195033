/*
 * Connects to a given device and reports through completion whether the link reached READY_TO_USE
 * or dropped. execute builds a state observer, asks the repository to connect, then registers the
 * observer through DeviceStateEntity. The observer removes itself from the repository once it sees
 * one of the terminal states.
 */
package app.ble

import android.util.Log
import app.ble.operation.DeviceEntity
import app.ble.operation.DeviceStateObserver
import ble.device.BleRepository
import app.ble.result.ConnectionErrorReason
import app.ble.result.Result
import app.device.protocol.DeviceState

class DeviceConnectionEntity(val device: DeviceInfo? = null) : DeviceEntity {
    companion object {
        private val TAG = DeviceConnectionEntity::class.simpleName ?: "DeviceConnectionEntity"
    }
    private val repository = BleRepository.instance
    /**
     * lateinit because the observer's own callback uses this field to unregister itself, and the
     * field is assigned before that callback can run.
     */
    private lateinit var deviceStateObserver: DeviceStateObserver
    var connected = false

    override fun execute(tag: String?, completion: (DeviceEntity?, Result?) -> Unit) {
        deviceStateObserver = DeviceStateObserver(TAG, { entity, _ ->
            val deviceState = (entity as? DeviceStateEntity)?.state
            if (null == deviceState) {
                Log.d("BLE_DeviceConnection", "Device connection error")
            } else when (deviceState) {
                DeviceState.DISCONNECTING,
                DeviceState.DISCONNECTED,
                DeviceState.CONNECTION_FAILED -> {
                    completion(null, Result.ConnectionError(ConnectionErrorReason.bleConnectionError))
                    repository.removeObserver(deviceStateObserver)
                }
                // The active device is set before completion, so the caller already sees it in
                // place. Intermediate states fall to the empty else and leave the observer
                // registered.
                DeviceState.READY_TO_USE -> {
                    repository.removeObserver(deviceStateObserver)
                    repository.setActiveDevice(device)
                    val entity = DeviceConnectionEntity()
                    entity.connected = true
                    completion(entity, null)
                }
                else -> {}
            }
        })
        repository.connect(device)
        val stateEntity = DeviceStateEntity()
        stateEntity.registerObserver(deviceStateObserver)
    }
}
