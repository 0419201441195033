package app.device.protocol

enum class HardwareError(val value: Int) {
    UNKNOWN(-1), NONE(0), HARDWARE_FAULT(1);

    companion object {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): HardwareError {
            // E.g. fromValue(1) gives HARDWARE_FAULT, and fromValue(2) gives UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
