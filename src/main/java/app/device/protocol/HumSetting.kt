package app.device.protocol

enum class HumSetting(val value: Int) {
    UNKNOWN(-1), DISABLED(0), ENABLED(1);

    companion object {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): HumSetting {
            // E.g. fromValue(1) gives ENABLED, fromValue(0) DISABLED, anything else UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
