package rollouts

/** The rollouts the app is currently assigned to. */
class RolloutsState(val rolloutAssignments: List<Assignment>) {
    /** One rollout assignment: which variant of a rollout sets which parameter to which value. */
    class Assignment(
        val rolloutId: String,
        val variantId: String,
        val parameterKey: String,
        val parameterValue: String,
        val templateVersion: Long,
    )
}
