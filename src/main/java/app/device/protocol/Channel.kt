package app.device.protocol

enum class Channel(val value: Int) {
    UNKNOWN(-1), STANDARD(0), PRO(1);

    companion object ChannelParser {
        /**
         * Any value without a member falls back to UNKNOWN.
         */
        fun fromValue(value: Int): Channel {
            // E.g. fromValue(1) gives PRO, and fromValue(5) gives UNKNOWN.
            return entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }
}
