package com.amazonaws.ivs.broadcast;

/**
 * Describes a participant of a stage, local or remote, and what it may do there.
 */
public class ParticipantInfo {
    /** The participant's id within the stage. */
    public final String participantId;
    /** Whether this is the participant of the local device. */
    public final boolean isLocal;
    /**
     * Package-private: SDK code reads whether the participant may publish or subscribe; apps
     * cannot.
     */
    final boolean canPublish;
    final boolean canSubscribe;

    ParticipantInfo(String participantId, String userId, boolean isLocal, boolean canPublish, boolean canSubscribe) {
        this.participantId = participantId;
        this.isLocal = isLocal;
        this.canPublish = canPublish;
        this.canSubscribe = canSubscribe;
    }
}
