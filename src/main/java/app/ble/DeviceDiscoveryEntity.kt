/*
 * Starts a BLE scan and reports whether a device was found or the scan ended. The observer is
 * created first, the repository scan is started, and the observer is then added to the repository
 * through DeviceStateEntity. Each state update is logged. The four failure states each map to one
 * ConnectionErrorReason, and SCAN_DEVICE_FOUND yields a new entity with connected set. In all five
 * of these cases the observer removes itself from the repository.
 */
package app.ble

import android.util.Log
import app.ble.operation.DeviceEntity
import app.ble.operation.DeviceStateObserver
import ble.device.BleRepository
import app.ble.result.ConnectionErrorReason
import app.ble.result.Result
import app.device.protocol.DeviceState

class DeviceDiscoveryEntity : DeviceEntity {
    companion object {
        private val TAG = DeviceDiscoveryEntity::class.simpleName ?: "DeviceDiscoveryEntity"
    }

    private val repository = BleRepository.instance
    private lateinit var deviceStateObserver: DeviceStateObserver
    /**
     * Set to true only on the entity passed to completion after a device is found; no connection
     * is made in this class.
     */
    var connected = false

    override fun execute(tag: String?, completion: (DeviceEntity?, Result?) -> Unit) {
        deviceStateObserver = DeviceStateObserver(TAG, { entity, _ ->
            val deviceState = (entity as? DeviceStateEntity)?.state
            Log.d("DeviceDiscovery", "DeviceDiscoveryEntity $deviceState")
            if (null == deviceState) {
                Log.d("DeviceDiscovery", "Discovery error")
            } else when (deviceState) {
                DeviceState.CONNECTING_CONDITIONS_DISABLED -> {
                    completion(null, Result.ConnectionError(ConnectionErrorReason.scanningConditionsDisabled))
                    repository.removeObserver(deviceStateObserver)
                }
                DeviceState.SCAN_TIMEOUT -> {
                    completion(null, Result.ConnectionError(ConnectionErrorReason.bleScanTimeout))
                    repository.removeObserver(deviceStateObserver)
                }
                DeviceState.SCAN_STOPPED -> {
                    completion(null, Result.ConnectionError(ConnectionErrorReason.bleConnectionManuallyCanceled))
                    repository.removeObserver(deviceStateObserver)
                }
                DeviceState.SCAN_FAILED -> {
                    completion(null, Result.ConnectionError(ConnectionErrorReason.bleDataSourceError))
                    repository.removeObserver(deviceStateObserver)
                }
                DeviceState.SCAN_DEVICE_FOUND -> {
                    repository.removeObserver(deviceStateObserver)
                    val entity = DeviceDiscoveryEntity()
                    entity.connected = true
                    completion(entity, null)
                }
                else -> {}
            }
        })
        repository.startScan()
        val stateEntity = DeviceStateEntity()
        stateEntity.registerObserver(deviceStateObserver)
    }
}
