package app.ble

/**
 * A known device: its id, name and MAC address, and whether and when it was last the active one.
 */
class DeviceInfo(
    private val deviceId: String,
    private val name: String?,
    private val macAddress: String?
) {
    /**
     * Starts false and is changed only through setActive.
     */
    private var active = false
    /**
     * Stays 0 until setLastActiveTime is called; setActive does not change it, so callers set the
     * two separately.
     */
    private var lastActiveTime = 0L

    fun getDeviceId(): String = deviceId

    fun getName(): String? = name

    fun getMacAddress(): String? = macAddress

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun setLastActiveTime(time: Long) {
        lastActiveTime = time
    }

    override fun toString(): String =
        "DeviceInfo($deviceId, $name, $macAddress, active=$active, lastActiveTime=$lastActiveTime)"
}
