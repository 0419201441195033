package app.device.protocol

enum class EndReason(val value: Int) {
    UNKNOWN(-1), COMPLETED(0), STOPPED_BY_USER(1), LOW_BATTERY(2), HARDWARE_ERROR(3);

    companion object EndReasonParser {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): EndReason {
            // E.g. fromValue(2) gives LOW_BATTERY; fromValue(4) has no member and gives UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
