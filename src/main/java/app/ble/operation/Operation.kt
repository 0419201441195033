package app.ble.operation

/**
 * Something that device state observers can be registered with.
 */
interface Operation {
    /**
     * tag defaults to null, so an observer may be registered without one.
     */
    fun registerObserver(observer: DeviceStateObserver, tag: String? = null)
}
