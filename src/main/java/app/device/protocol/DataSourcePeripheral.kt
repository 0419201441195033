package app.device.protocol

/**
 * Immutable peripheral record; only macAddress must be passed, and it may be null.
 */
data class DataSourcePeripheral(
    val macAddress: String?,
    val modelFriendlyName: String? = null,
    val model: Int? = null,
    val firmwareVersion: String? = null,
    val pairingMode: Boolean = false,
)
