package com.amazonaws.ivs.broadcast;

import java.util.ArrayList;
import java.util.List;

/**
 * The state a {@link Stage} keeps for one participant: its publish and subscribe states, mute
 * flags and current streams.
 */
class StageParticipant {
    final ParticipantInfo info;
    Stage.SubscribeType desiredSubscribeType;
    /**
     * A new participant starts neither subscribed nor publishing.
     */
    Stage.SubscribeState subscribeState = Stage.SubscribeState.NOT_SUBSCRIBED;
    Stage.PublishState publishState = Stage.PublishState.NOT_PUBLISHED;
    boolean hasReportedPublishStateAtLeastOnce;
    boolean audioMuted;
    boolean videoStopped;
    final List<StageStream> streams = new ArrayList<>();

    StageParticipant(ParticipantInfo info) {
        this.info = info;
    }

    /**
     * Read from info on each call rather than copied at construction.
     */
    boolean canPublish() {
        return info.canPublish;
    }

    boolean canSubscribe() {
        return info.canSubscribe;
    }
}
