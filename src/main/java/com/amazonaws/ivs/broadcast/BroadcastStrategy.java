/*
 * A stage strategy that returns true for publishing for every participant, subscribes to none, and
 * supplies no local streams to publish.
 */
package com.amazonaws.ivs.broadcast;

import java.util.ArrayList;
import java.util.List;

class BroadcastStrategy implements Stage.Strategy {

    @Override
    public boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participantInfo) {
        return true;
    }

    @Override
    public Stage.SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participantInfo) {
        return Stage.SubscribeType.NONE;
    }

    @Override
    public List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participantInfo) {
        // Each call returns a new, empty, mutable list.
        return new ArrayList<>();
    }
}
