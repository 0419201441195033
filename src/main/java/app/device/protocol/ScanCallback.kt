/*
 * Scan events that DiscoveryManager reports while looking for devices.
 */
package app.device.protocol

interface ScanCallback {
    fun onScanStarted()
    fun onDeviceFound(device: DataSourcePeripheral)
    fun onScanStopped()
    fun onScanTimeout()
    fun onScanFailed()
}
