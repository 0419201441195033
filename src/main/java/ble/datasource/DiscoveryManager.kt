package ble.datasource

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import app.device.protocol.DataSourcePeripheral
import app.device.protocol.ScanCallback
import android.bluetooth.le.ScanCallback as LeScanCallback

/**
 * Scans for devices that advertise the device service and reports to the callback. A scan that
 * is not stopped ends after SCAN_PERIOD_MS with onScanTimeout.
 */
class DiscoveryManager(
    private val context: Context,
    private val callback: ScanCallback
) {
    companion object {
        const val SCAN_PERIOD_MS = 10_000L
    }

    /**
     * Main-looper handler, so the timeout and the no-scanner failure both run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when there is no Bluetooth adapter; startDiscovery then reports onScanFailed.
     */
    private val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
    private var scanning = false

    private val timeout = Runnable {
        // Stops first, so the callback sees the scan as already ended when told of the timeout.
        stopScanner()
        callback.onScanTimeout()
    }

    private val leScanCallback = object : LeScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val name = result.scanRecord?.deviceName ?: result.device.name
            // A found device ends the scan here, so the stop that follows reports no onScanStopped.
            stopScanner()
            callback.onDeviceFound(DataSourcePeripheral(result.device.address, name))
        }

        override fun onScanFailed(errorCode: Int) {
            // Cleared directly rather than through stopScanner, because a failed scan has nothing
            // to stop.
            handler.removeCallbacks(timeout)
            scanning = false
            callback.onScanFailed()
        }
    }

    fun startDiscovery() {
        if (scanner == null) {
            // Reported as Android's own scan callbacks arrive, once the caller has started observing.
            handler.post { callback.onScanFailed() }
            return
        }
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(DeviceController.SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Set before the timeout is posted, so the timeout's stopScanner finds an active scan.
        scanning = true
        callback.onScanStarted()
        handler.postDelayed(timeout, SCAN_PERIOD_MS)
        scanner.startScan(listOf(filter), settings, leScanCallback)
    }

    fun stopDiscovery() {
        // onScanStopped only when a scan was running; a second stop, or one after a timeout,
        // reports nothing.
        if (stopScanner()) {
            callback.onScanStopped()
        }
    }

    private fun stopScanner(): Boolean {
        handler.removeCallbacks(timeout)
        if (!scanning) return false
        scanning = false
        scanner?.stopScan(leScanCallback)
        return true
    }
}
