/*
 * Listens for rollout state changes, copies each rollout assignment into a RolloutAssignmentEntry,
 * passes the converted list to the user metadata and logs the update.
 */
package crash.reporting

import metadata.RolloutAssignmentEntry
import metadata.UserMetadata
import rollouts.RolloutsState
import rollouts.RolloutsStateObserver

internal class RolloutsStateListener(private val userMetadata: UserMetadata) :
    RolloutsStateObserver {
    override fun onRolloutsStateChanged(rolloutsState: RolloutsState) {
        val rolloutAssignments = rolloutsState.rolloutAssignments
            .map {
                RolloutAssignmentEntry.create(
                    it.rolloutId,
                    it.variantId,
                    it.parameterKey,
                    it.parameterValue,
                    it.templateVersion
                )
            }
        // The whole list is passed in one call, even when it is empty.
        userMetadata.updateRolloutsState(rolloutAssignments)
        Logger
            .getInstance()
            .d("Updated Crashlytics Rollout State")
    }
}
