/*
 * Maps the device's acknowledgement status codes to named errors.
 */
package app.device.protocol

enum class AckError(val value: Int) {
    ERROR_UNKNOWN(-1),
    ERROR_NONE(0),
    ERROR_INVALID_LENGTH(1), ERROR_INVALID_PARAM(2), ERROR_INVALID_STATE(3), ERROR_NOT_FOUND(4),
    ERROR_CORRUPT_DATA(5), ERROR_NOT_SUPPORTED(6), ERROR_HARDWARE_ISSUE(7);

    companion object StatusParser {
        /**
         * Any value without a member falls back to ERROR_UNKNOWN.
         */
        fun fromValue(value: Int): AckError {
            // Searches the members in order. For example, 4 gives ERROR_NOT_FOUND and 9 gives
            // ERROR_UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: ERROR_UNKNOWN
        }
    }
}
