package app.device.protocol

enum class Rate(val value: Int) {
    UNKNOWN(-1), LOW(0), MID(1), HIGH(2);

    companion object {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): Rate {
            // Values run from 0 to 2; e.g. fromValue(3) gives UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
