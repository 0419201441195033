package app.device.protocol

/**
 * Decodes boost state codes: fromInt returns ACTIVE only for 1 and INACTIVE for every other
 * integer.
 */
enum class BoostState(val value: Int) {
    INACTIVE(0), ACTIVE(1);

    companion object {
        fun fromInt(value: Int): BoostState {
            return when(value) {
                ACTIVE.value -> ACTIVE
                else -> INACTIVE
            }
        }
    }
}
