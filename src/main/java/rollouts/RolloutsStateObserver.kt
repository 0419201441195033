package rollouts

/** Told each time the rollouts state changes. */
interface RolloutsStateObserver {
    /**
     * Receives the whole new state, not a difference from the previous one.
     */
    fun onRolloutsStateChanged(rolloutsState: RolloutsState)
}
