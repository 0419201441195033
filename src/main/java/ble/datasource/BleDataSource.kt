/*
 * Connects the app to a BLE peripheral, using DiscoveryManager for scanning and DeviceController
 * for the connection and data, with one shared instance held in the companion. Scan events and the
 * controller's connection callbacks both write deviceState, and each write is passed to the
 * onDeviceStateChange function given at construction. An outgoing command is encoded by
 * CommandCodec and sent. Incoming bytes are decoded by the same codec and given to the callback
 * from the latest sendCommand. The usual order is startScan, which fills selectedDevice when a
 * device is found, then connect, sendCommand and disconnect.
 */
package ble.datasource

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.util.Log
import app.device.protocol.DataSourcePeripheral
import app.device.protocol.DeviceState
import app.device.protocol.RequestPayload
import app.device.protocol.Response
import app.device.protocol.ScanCallback
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import no.nordicsemi.android.log.Logger
import no.nordicsemi.android.ble.BleManagerCallbacks

class BleDataSource(
    private val appContext: Context,
    onDeviceStateChange: (DeviceState) -> Unit,
) : BleManagerCallbacks {

    /**
     * Set by sendCommand and cleared by clearDataSourceState. onDataReceived calls whichever
     * callback is current, so a newer command takes over the replies to any earlier one.
     */
    private var responseCallback: ((Response) -> Unit)? = null

    companion object {
        lateinit var instance: BleDataSource

        fun getOrCreate(
            appContext: Context,
            onDeviceStateChange: (DeviceState) -> Unit
        ): BleDataSource {
            // Only the first call constructs. Later calls return that instance and ignore their
            // own appContext and onDeviceStateChange.
            if (!::instance.isInitialized) {
                instance = BleDataSource(appContext, onDeviceStateChange)
            }
            return instance
        }
    }

    /**
     * Backs deviceState. afterChange passes on only the new value and drops the old one.
     */
    private class StateObserver(
        initialValue: DeviceState,
        val onChangeFunction: (newState: DeviceState) -> Unit,
    ) :
        ObservableProperty<DeviceState>(initialValue) {
        override fun afterChange(property: KProperty<*>, oldValue: DeviceState, newValue: DeviceState) {
            onChangeFunction(newValue)
        }
    }

    /**
     * Rebuilt by each startScan. It is null until the first scan, so stopScan does nothing before
     * then.
     */
    private var discoveryManager: DiscoveryManager? = null

    private val appCommandCodec = CommandCodec()

    fun onDataReceived(device: BluetoothDevice, data: ByteArray?) {
        Log.d("BLE_DS", "\ndevice: ${device.address} data: ${HexFormatter.toHex(data)}")

        // A null payload is only logged. No decode happens and no callback runs.
        if (data != null) {
            val response = appCommandCodec.decode(data)
            responseCallback?.invoke(response)
        }
    }

    fun sendCommand(command: RequestPayload, result: (Response) -> Unit) {
        Log.d("BLE_DS", "parse command to byteArray")
        // The callback is stored before the bytes go out, so a reply that arrives quickly still
        // finds it.
        responseCallback = result
        val byteArray = appCommandCodec.encode(command)
        deviceController.sendData(byteArray)
    }

    fun startDfu(context: Context, filePath: String, deviceAddress: String, deviceName: String?, service: Class<*>) {
        Log.d("BLE_DS","Start DFU for $deviceName -> $deviceAddress")
        // All arguments go to the controller unchanged, and this class keeps no DFU state of its
        // own.
        deviceController.startDfu(context, filePath, deviceAddress, deviceName, service)
    }

    fun startScan() {
        // Stops an earlier scan, then clears the state, the pending callback and the selected
        // device before a new manager is built. State goes to UNKNOWN before scanning reports
        // anything.
        stopScan()
        clearDataSourceState()
        discoveryManager = DiscoveryManager(appContext, scanCallback)
        Log.d("BLE_DS", discoveryManager.toString())
        Log.d("BLE_DS", android.os.Build.VERSION.SDK_INT.toString())
        Log.d("BLE_DS", android.os.Build.VERSION_CODES.S.toString())
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Log.d("BLE_DS", "Greater equal sdk")
            discoveryManager!!.startDiscovery()
        } else {
            Log.d("BLE_DS", "Leaser sdk")
            discoveryManager!!.startDiscovery()
        }
    }

    fun stopScan() {
        discoveryManager?.stopDiscovery()
    }

    override fun onDeviceReady(device: BluetoothDevice) {
        Log.d("BLE_DS", "onDeviceReady")
        deviceState = DeviceState.READY_TO_USE
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
        Log.d("BLE_DS", "onDeviceDisconnected")
        deviceState = DeviceState.DISCONNECTED
    }

    /**
     * Only logs. deviceState keeps its previous value, as it also does in onBonded,
     * onBondingRequired, onServicesDiscovered and onError.
     */
    override fun onDeviceNotSupported(device: BluetoothDevice) {
        Log.d("BLE_DS", "onDeviceNotSupported")
    }


    override fun onDeviceConnecting(device: BluetoothDevice) {
        Log.d("BLE_DS", "onDeviceConnecting")
        deviceState = DeviceState.CONNECTING
    }

    override fun onDeviceDisconnecting(device: BluetoothDevice) {
        Log.d("BLE_DS", "onDeviceDisconnecting")
        deviceState = DeviceState.DISCONNECTING
    }

    override fun onBonded(device: BluetoothDevice) {
        Log.d("BLE_DS", "onBonded")
    }

    override fun onBondingFailed(device: BluetoothDevice) {
        Log.d("BLE_DS", "onBondingFailed")
        deviceState = DeviceState.CONNECTION_FAILED
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
        Log.d("BLE_DS", "onDeviceConnected")
        deviceState = DeviceState.CONNECTED
    }

    override fun onBondingRequired(device: BluetoothDevice) {
        Log.d("BLE_DS", "onBondingRequired")
    }

    override fun onLinkLossOccurred(device: BluetoothDevice) {
        Log.d("BLE_DS", "onLinkLossOccurred")
        deviceState = DeviceState.LINK_LOST
    }

    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
        Log.d("BLE_DS", "onServicesDiscovered")
    }

    override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
        Log.d("BLE_DS", "onError")
    }

    private var selectedDevice: DataSourcePeripheral? = null

    /**
     * Each scan event sets exactly one DeviceState, so observers see scan progress through the
     * same channel as connection changes.
     */
    private val scanCallback: ScanCallback = object : ScanCallback {
        override fun onScanStopped() {
            deviceState = DeviceState.SCAN_STOPPED
        }

        override fun onScanTimeout() {
            deviceState = DeviceState.SCAN_TIMEOUT
        }

        override fun onScanFailed() {
            deviceState = DeviceState.SCAN_FAILED
        }

        override fun onDeviceFound(device: DataSourcePeripheral) {
            Log.d("BLE_DS", "\ndevice found: ${device.macAddress}")
            // The reported device becomes selectedDevice, and the scan is stopped right after the
            // state changes to SCAN_DEVICE_FOUND.
            selectedDevice = device
            deviceState = DeviceState.SCAN_DEVICE_FOUND
            stopScan()
        }

        override fun onScanStarted() {
            deviceState = DeviceState.SCANNING
        }
    }

    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    fun isConnected(): Boolean {
        return deviceController.isConnected
    }
    /**
     * Declared after scanCallback and the callback overrides, but those only run later, so the delegate
     * is initialised by the time they assign. Every assignment, even of an equal value, calls
     * onDeviceStateChange.
     */
    private var deviceState: DeviceState by StateObserver(
        DeviceState.UNKNOWN,
        onDeviceStateChange
    )

    /**
     * resetState changes only deviceState. This method also drops the pending response callback
     * and the selected device.
     */
    fun clearDataSourceState() {
        Log.d("BLE_DS", "clearDataSourceState")
        deviceState = DeviceState.UNKNOWN
        responseCallback = null
        selectedDevice = null
    }

    fun resetState() {
        deviceState = DeviceState.UNKNOWN
    }

    private var connectGate: BluetoothGate? = null

    fun connect(device: DataSourcePeripheral) {
        // The block runs only if ensureBluetoothEnabled finds Bluetooth on. Otherwise
        // selectedDevice and deviceState are left as they were.
        connectGate = BluetoothGate {
            selectedDevice = device
            deviceState = DeviceState.CONNECTING
            // If the peripheral has no macAddress, no connection request is made.
            device.macAddress?.let {
                val remoteDevice = bluetoothAdapter.getRemoteDevice(it)
                val simpleName = device.modelFriendlyName
                // A log session keyed by the address and friendly name is opened only when the
                // peripheral has a friendly name.
                if (simpleName != null) {
                    deviceController.setLogger(Logger.newSession(
                        appContext,
                        null,
                        it,
                        simpleName
                    ))
                }
                // The Nordic request retries up to 3 times, 100 ms apart, and uses autoConnect.
                // enqueue returns at once, and the outcome reaches deviceState only through the
                // callbacks above.
                deviceController.connect(remoteDevice)
                    .retry(3, 100).useAutoConnect(true).enqueue()
            }
        }
        connectGate?.ensureBluetoothEnabled(appContext)
    }

    fun disconnect() {
        // This is queued like connect. State changes arrive later through the disconnect
        // callbacks.
        deviceController.disconnect().enqueue()
    }

    fun getSelectedDevice(): DataSourcePeripheral? {
        return selectedDevice
    }

    fun getCurrentState(): DeviceState {
        return deviceState
    }

    /**
     * Property initialisers run in declaration order, so this controller exists only when
     * construction reaches here. The init block below must stay after it, or
     * setGattCallbacks(this) would see a null field.
     */
    private val deviceController = DeviceController(appContext)

    /**
     * Registers this instance with the controller so its callbacks (onDeviceReady and the rest)
     * drive deviceState.
     */
    init {
        deviceController.setGattCallbacks(this)
    }

}
