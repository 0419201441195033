package app.device.protocol

/**
 * Each boost constant carries its integer wire code in value.
 */
enum class BoostSetting(val value: Int) {
    UNKNOWN(-1),
    DEFAULT_25_PERCENT(0),
    ON_BOOST_50_PERCENT(1);

    companion object {
        /**
         * Null, -1 and unmatched codes give DEFAULT_25_PERCENT; only 1 gives ON_BOOST_50_PERCENT.
         */
        fun fromNullableInt(value: Int?): BoostSetting {
            return when(value) {
                ON_BOOST_50_PERCENT.value -> ON_BOOST_50_PERCENT
                DEFAULT_25_PERCENT.value -> DEFAULT_25_PERCENT
                else -> DEFAULT_25_PERCENT
            }
        }
    }
}
