package metadata

/** Metadata attached to crash reports: here, the current rollout assignments. */
class UserMetadata {
    /** The assignments last handed to [updateRolloutsState]. */
    var rolloutsState: List<RolloutAssignmentEntry> = emptyList()
        private set

    fun updateRolloutsState(rolloutsState: List<RolloutAssignmentEntry>) {
        // Replaces the whole list and stores the reference as given, without copying it.
        this.rolloutsState = rolloutsState
    }
}
