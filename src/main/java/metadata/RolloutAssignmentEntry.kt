/*
 * An immutable value holding one rollout assignment; as a data class, two entries with equal
 * fields are equal.
 */
package metadata

/** A rollout assignment as crash reports record it. */
data class RolloutAssignmentEntry(
    val rolloutId: String,
    val variantId: String,
    val parameterKey: String,
    val parameterValue: String,
    val templateVersion: Long,
) {
    companion object {
        /**
         * Lets Java call create as a static method of the class.
         */
        @JvmStatic
        fun create(
            rolloutId: String,
            variantId: String,
            parameterKey: String,
            parameterValue: String,
            templateVersion: Long,
        ) = RolloutAssignmentEntry(rolloutId, variantId, parameterKey, parameterValue, templateVersion)
    }
}
