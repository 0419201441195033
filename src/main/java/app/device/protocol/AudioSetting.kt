/*
 * Maps integer audio codes to enum constants; fromNullableInt turns null and unmatched codes into
 * DISABLED, never UNKNOWN.
 */
package app.device.protocol

enum class AudioSetting(val value: Int) {
    UNKNOWN(-1),
    DISABLED(0), ENABLED(1);

    companion object {
        fun fromNullableInt(value: Int?): AudioSetting {
            return when(value) {
                ENABLED.value -> ENABLED
                DISABLED.value -> DISABLED
                else -> DISABLED
            }
        }
    }
}
