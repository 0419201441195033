package observer

import app.ble.operation.DeviceStateObserver
import app.ble.operation.Operation

/**
 * The registered state observers. Dispatch works on a copy, so an observer may remove itself from
 * inside its callback.
 */
class DeviceStateRegistry {
    private val observers = mutableListOf<DeviceStateObserver>()

    @Synchronized
    fun add(observer: DeviceStateObserver) {
        // Duplicates are kept, so an observer added twice is called twice and remove drops one
        // copy.
        observers.add(observer)
    }

    @Synchronized
    fun remove(observer: DeviceStateObserver) {
        observers.remove(observer)
    }

    fun dispatch(entity: Operation) {
        // Callbacks run outside the lock, so an observer can call add or remove without blocking
        // on it.
        val current = synchronized(this) { observers.toList() }
        current.forEach { it.callback(entity, null) }
    }
}
