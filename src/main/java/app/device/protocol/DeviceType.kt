package app.device.protocol

enum class DeviceType(val value: Int) {
    UNKNOWN(-1), NONE(0), FT(1), ELE(2), TWR(3);

    companion object DeviceTypeParser {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): DeviceType {
            // E.g. fromValue(3) gives TWR; fromValue(0) gives NONE, not UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
