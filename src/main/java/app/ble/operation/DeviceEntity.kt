package app.ble.operation

import app.ble.result.Result

/**
 * One device job. It completes with a result entity on success or with an error Result.
 */
interface DeviceEntity {
    /**
     * tag may be null, and both completion arguments are nullable, so callers check each.
     */
    fun execute(tag: String?, completion: (DeviceEntity?, Result?) -> Unit)
}
