package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A strategy that never publishes: for every participant it returns a new, empty stream list and
 * declines to publish, and it subscribes to each participant's audio and video.
 */
class ChatStrategy implements Stage.Strategy {
    @Override
    @NonNull
    public List<LocalStageStream> stageStreamsToPublishForParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        return new ArrayList<>();
    }

    @Override
    public boolean shouldPublishFromParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        return false;
    }

    @Override
    @NonNull
    public Stage.SubscribeType shouldSubscribeToParticipant(@NonNull Stage stage, @NonNull ParticipantInfo participantInfo) {
        return Stage.SubscribeType.AUDIO_VIDEO;
    }
}
