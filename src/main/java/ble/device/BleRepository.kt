/*
 * Wraps a BleDataSource in one lazily created instance that tracks which DeviceInfo is active and
 * forwards connect, scan, command and firmware update calls to the data source. The data source
 * reports state changes through a callback, which wraps each one in a DeviceStateEntity and
 * dispatches it to the registered observers. The active device is held only in connectedDevice.
 * Disconnecting or starting a scan clears it, while setActiveDevice replaces it and may disconnect
 * the previous device first. Connection attempts run on Dispatchers.IO in GlobalScope, so connect
 * returns before the link is up.
 */
package ble.device

import android.content.Context
import android.os.Build
import android.util.Log
import app.ble.DeviceInfo
import app.ble.DeviceStateEntity
import app.device.protocol.DataSourcePeripheral
import app.device.protocol.DeviceState
import app.device.protocol.RequestPayload
import app.device.protocol.Response
import ble.datasource.BleDataSource
import app.context.AppContext
import app.ble.operation.DeviceStateObserver
import observer.DeviceStateRegistry
import mapper.DeviceMapper
import no.nordicsemi.android.dfu.DfuServiceInitiator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BleRepository {

    companion object {

        private val TAG: String = "BLEDeviceRepo"

        val instance: BleRepository by lazy {
            BleRepository()
        }
    }

    private var connectedDevice: DeviceInfo? = null
    /**
     * The data source gets onDeviceStateChange as its callback when it is created, so state events
     * can reach the observers from the moment the repository exists.
     */
    private val dataSource: BleDataSource = BleDataSource.getOrCreate(
        AppContext.context(),
        ::onDeviceStateChange,
    )
    private val observers: DeviceStateRegistry = DeviceStateRegistry()

    private fun onDeviceStateChange(newState: DeviceState) {
        Log.d(TAG, "onDeviceStateChange ${newState.name}")
        // A new entity is built for each event and carries only the new state.
        val state = DeviceStateEntity()
        state.state = newState
        observers.dispatch(state)
    }

    val isConnected: Boolean
        get() {
            // Both checks must pass: if Bluetooth is off, this is false even when the data source
            // still reports a connection.
            return dataSource.isBluetoothEnabled() && dataSource.isConnected()
        }

    fun resetConnection() {
        dataSource.clearDataSourceState()
    }

    fun connect(device: DeviceInfo?) {
        // State is reset before either branch, even when no device is selected and the method
        // returns early.
        dataSource.resetState()
        if (device == null) {
            Log.d(TAG, "connect to a new device")
            // A null device means using the peripheral the data source currently has selected; if
            // there is none, no connection is attempted.
            val discoveredDevice = dataSource.getSelectedDevice()
            if (discoveredDevice == null) {
                return
            }
            GlobalScope.launch(Dispatchers.IO) {
                dataSource.connect(discoveredDevice)
            }
        } else {
            Log.d(TAG, "connect to existing device")
            // A known DeviceInfo is mapped to a peripheral before connecting.
            val selectedDevice = DeviceMapper.toPeripheral(device)
            GlobalScope.launch(Dispatchers.IO) {
                dataSource.connect(selectedDevice)
            }
        }
    }

    fun setActiveDevice(device: DeviceInfo? = null, replaceActive: Boolean = false) {
        // With replaceActive, any current device is disconnected and the connection is reset every
        // time, even if the new device has the same id.
        if (replaceActive && device != null) {
            if (connectedDevice != null) {
                this.disconnect()
            }
            resetConnection()
            device.setActive(true)
            device.setLastActiveTime(System.currentTimeMillis())
            connectedDevice = device
        } else if (device != null) {
            // Without replaceActive, the disconnect and reset happen only when the active device
            // has a different id; the same id just refreshes the active flag and time.
            if (connectedDevice != null &&
                (connectedDevice!!.getDeviceId() != device.getDeviceId())
            ) {
                this.disconnect()
                resetConnection()
            }
            device.setActive(true)
            device.setLastActiveTime(System.currentTimeMillis())
            connectedDevice = device
        } else {
            // With no device given, the data source's selected peripheral becomes the active
            // device without any disconnect; if nothing is selected, connectedDevice is left
            // unchanged.
            val discoveredDevice = dataSource.getSelectedDevice()
            discoveredDevice?.let {
                val device = DeviceMapper.toDeviceInfo(it)
                device.setActive(true)
                device.setLastActiveTime(System.currentTimeMillis())
                connectedDevice = device
                Log.d(TAG, "consolidate device, new device $connectedDevice")
            }
        }
    }

    fun disconnect() {
        Log.d(TAG, "disconnect")
        dataSource.disconnect()
        connectedDevice = null
    }

    fun getConnectedDevice(): DeviceInfo? {
        return connectedDevice
    }

    fun getDeviceState(): DeviceState {
        return dataSource.getCurrentState()
    }

    fun getDiscoveredDevice(): DataSourcePeripheral? {
        return dataSource.getSelectedDevice()
    }

    fun addObserver(observer: DeviceStateObserver) {
        observers.add(observer)
        Log.d(TAG, "observer registered ${observer.getId()}")
    }

    fun removeObserver(observer: DeviceStateObserver) {
        Log.d(TAG, "observer removed ${observer.getId()}")
        observers.remove(observer)
    }

    fun sendCommand(command: RequestPayload, resultCallback: (Response) -> Unit)
    {
        Log.d(TAG, "sendCommandToDevice $command")
        dataSource.sendCommand(command, resultCallback)
    }

    fun startScan() {
        Log.d(TAG, "startDeviceDiscovery")
        // Any active device is dropped first, so a scan always starts with connectedDevice null.
        if (connectedDevice != null) {
            disconnect()
        }
        dataSource.startScan()
    }

    fun startDfu(context: Context, filePath: String, service: Class<*>)
    {
        val device = connectedDevice
        // The update is not started unless there is an active device with a MAC address.
        val macAddress = device?.getMacAddress() ?: return

        val sdkVersionInfo = Build.VERSION.SDK_INT

        Log.d(TAG, "Start DFU on active device $device $sdkVersionInfo >= 26 true")

        // The notification channel is created before the data source starts the update service.
        DfuServiceInitiator.createDfuNotificationChannel(AppContext.context())
        dataSource.startDfu(
            context,
            filePath,
            macAddress,
            device.getName(),
            service
        )
    }

    fun stopScan() {
        Log.d(TAG, "stopDeviceDiscovery")
        dataSource.stopScan()
    }
}
