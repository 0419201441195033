/*
 * Connects to the treatment device through the Nordic BLE library. After service discovery the
 * library calls isRequiredServiceSupported, which caches both characteristics. initialize then
 * routes notifications to the data source, and sendData queues writes. Log lines go to an optional
 * Nordic log session, and startDfu hands firmware updates to Nordic's DFU service.
 */
package ble.datasource

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.util.Log
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.dfu.DfuBaseService
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.log.LogContract
import no.nordicsemi.android.log.LogSession
import no.nordicsemi.android.log.Logger

/**
 * The Nordic BleManager for the treatment device. Command frames go out on the write
 * characteristic; frames notified on the notify characteristic go to the BleDataSource that is
 * registered as this manager's callbacks.
 */
class DeviceController(context: Context) : BleManager(context) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("7a6b0001-3c1d-4e5f-9a8b-2c4d6e8f0a1b")
        val WRITE_CHARACTERISTIC_UUID: UUID = UUID.fromString("7a6b0002-3c1d-4e5f-9a8b-2c4d6e8f0a1b")
        val NOTIFY_CHARACTERISTIC_UUID: UUID = UUID.fromString("7a6b0003-3c1d-4e5f-9a8b-2c4d6e8f0a1b")
    }

    /**
     * Set in isRequiredServiceSupported and cleared in onServicesInvalidated, so it is null while
     * no supported service is connected.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Stays null until setLogger is called; log passes whatever session is held.
     */
    private var logSession: LogSession? = null

    fun setLogger(session: LogSession?) {
        logSession = session
    }

    override fun log(priority: Int, message: String) {
        Logger.log(logSession, LogContract.Log.Level.fromPriority(priority), message)
    }

    override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
        val service = gatt.getService(SERVICE_UUID) ?: return false
        writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID)
        notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID)
        // A missing service or either missing characteristic gives false, so the device counts as
        // unsupported.
        return writeCharacteristic != null && notifyCharacteristic != null
    }

    override fun initialize() {
        // A notified frame is passed on only when callbacks is a BleDataSource; otherwise it is
        // dropped.
        setNotificationCallback(notifyCharacteristic).with { device, data ->
            (callbacks as? BleDataSource)?.onDataReceived(device, data.value)
        }
        // Queued after the callback above is set, so notifications start with a handler in place.
        enableNotifications(notifyCharacteristic).enqueue()
    }

    override fun onServicesInvalidated() {
        // The cached characteristics belong to the old services; they are looked up again on the
        // next isRequiredServiceSupported.
        writeCharacteristic = null
        notifyCharacteristic = null
    }

    fun sendData(data: ByteArray) {
        // Queued behind pending requests; WRITE_TYPE_DEFAULT asks the device to acknowledge each
        // write.
        writeCharacteristic(writeCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT).enqueue()
    }

    /**
     * Starts Nordic's DFU service of the given class for the device, with the zip at filePath.
     */
    @Suppress("UNCHECKED_CAST")
    fun startDfu(context: Context, filePath: String, address: String, name: String?, service: Class<*>) {
        Log.d("BLE_DC", "Start DFU of $filePath on $address")
        // The address picks the device and the zip supplies the firmware. The cast needs service
        // to extend DfuBaseService.
        DfuServiceInitiator(address)
            .setDeviceName(name)
            .setZip(filePath)
            .start(context, service as Class<out DfuBaseService>)
    }
}
