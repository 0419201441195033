package app.device.protocol

/**
 * The device's scan and connection state, as the data source reports it to the repository's
 * observers.
 */
enum class DeviceState {
    /**
     * Unlike the other protocol enums, these members carry no numeric value.
     */
    UNKNOWN,
    SCANNING, SCAN_DEVICE_FOUND, SCAN_STOPPED, SCAN_TIMEOUT, SCAN_FAILED,
    CONNECTING_CONDITIONS_DISABLED,
    CONNECTING, CONNECTED, READY_TO_USE,
    DISCONNECTING, DISCONNECTED, CONNECTION_FAILED, LINK_LOST
}
