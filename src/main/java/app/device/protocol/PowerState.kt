package app.device.protocol

enum class PowerState(val value: Int) {
    UNKNOWN(-1), OFF(0), ON(1), STANDBY(2);

    companion object PowerStateParser {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): PowerState {
            // E.g. fromValue(2) gives STANDBY, and fromValue(3) gives UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
