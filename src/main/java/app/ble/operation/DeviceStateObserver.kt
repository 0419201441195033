package app.ble.operation

import app.ble.result.Result

/**
 * A named callback for device state changes; the entity it gets carries the new state.
 */
class DeviceStateObserver(
    private val id: String,
    val callback: (Operation?, Result?) -> Unit
) {
    /**
     * Returns the id given at construction; nothing here changes it.
     */
    fun getId(): String = id
}
