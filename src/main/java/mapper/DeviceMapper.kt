package mapper

import app.ble.DeviceInfo
import app.device.protocol.DataSourcePeripheral

/**
 * Converts between the app's DeviceInfo and the data source's peripheral. A peripheral has no id
 * of its own, so its MAC address serves as one.
 */
object DeviceMapper {
    /**
     * The deviceId is dropped; only the MAC and the name reach the peripheral.
     */
    fun toPeripheral(device: DeviceInfo): DataSourcePeripheral =
        DataSourcePeripheral(macAddress = device.getMacAddress(), modelFriendlyName = device.getName())

    /**
     * A null MAC gives an empty deviceId, while the macAddress field stays null.
     */
    fun toDeviceInfo(peripheral: DataSourcePeripheral): DeviceInfo =
        DeviceInfo(peripheral.macAddress ?: "", peripheral.modelFriendlyName, peripheral.macAddress)
}
