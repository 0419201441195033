package com.amazonaws.ivs.broadcast;

import java.util.List;

/**
 * Represents a renderer for a stage. This interface provides callbacks for various events
 * related to {@link Stage} and the participants in the stage, including streams added and
 * removed, connection, publishing, and subscribe state changes, and others.
 *
 *<code>
 *  public class MyStageRenderer implements StageRenderer {
 *      @Override
 *      public void onParticipantJoined(Stage stage, ParticipantInfo participantInfo) {
 *           // TODO Implement this function
 *      }
 *
 *      @Override
 *      public void onParticipantLeft(Stage stage, ParticipantInfo participantInfo) {
 *           // TODO Implement this function
 *      }
 *
 *      @Override
 *      public void onStreamsAdded(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
 *           // TODO Implement this function
 *      }
 *
 *      ...
 *  }
 *</code>
 */
public interface StageRenderer {
    /**
     * Callback for when a participant joins the stage.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant who is joining.
     */
    default void onParticipantJoined(Stage stage, ParticipantInfo participantInfo) {
    }

    /**
     * Callback for when a participant leaves the stage.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant who left.
     */
    default void onParticipantLeft(Stage stage, ParticipantInfo participantInfo) {
    }

    /**
     * Callback for when a participant publish state changes.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant whose publish state changed.
     * @param publishState The new publish state of the participant.
     */
    default void onParticipantPublishStateChanged(Stage stage, ParticipantInfo participantInfo, Stage.PublishState publishState) {
    }

    /**
     * Callback for when a participant subscribe state changes.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant whose subscribe state changed.
     * @param subscribeState The new subscribe state of the participant.
     */
    default void onParticipantSubscribeStateChanged(Stage stage, ParticipantInfo participantInfo, Stage.SubscribeState subscribeState) {
    }

    /**
     * Callback for when a participant stream layers change.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant whose stream layers changed.
     * @param stream The stream whose layers changed.
     * @param layers The list of available layers.
     */
    default void onStreamLayersChanged(Stage stage, ParticipantInfo participantInfo, RemoteStageStream stream, List<RemoteStageStream.Layer> layers) {
    }

    /**
     * Callback for when a participants stream layers are selected.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant whose stream layer is selected or deselected.
     * @param stream The stream that was selected.
     * @param layer The layer that was selected.
     * @param reason The reason the layer was selected.
     */
    default void onStreamLayerSelected(Stage stage, ParticipantInfo participantInfo, RemoteStageStream stream, RemoteStageStream.Layer layer, RemoteStageStream.LayerSelectedReason reason) {
    }

    /**
     * Callback which fires when the adaptive flag is changed for a stream.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant whose stream's adaptive flag changed.
     * @param stream The stream whose adaptive flag is changed.
     * @param adaptive Adaptive flag for the stream.
     */
    default void onStreamAdaptionChanged(Stage stage, ParticipantInfo participantInfo, RemoteStageStream stream, boolean adaptive) {
    }

    /**
     * Callback for when a collection of streams is added to the stage.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant to whom the streams have been added.
     * @param streams List of streams that have been added for the participant.
     */
    default void onStreamsAdded(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
    }

    /**
     * Callback for when a collection of streams is removed from the stage.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant from whom the streams have been removed.
     * @param streams The collection of streams that has been removed for the participant.
     */
    default void onStreamsRemoved(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
    }

    /**
     * Callback for when a stream's muted state changes.
     * @param stage The stage associated with this participant.
     * @param participantInfo Information about the participant whose stream has been muted.
     * @param streams List of streams that have changed mute state for the participant.
     */
    default void onStreamsMutedChanged(Stage stage, ParticipantInfo participantInfo, List<StageStream> streams) {
    }

    /**
     * Callback for when the connection state of the stage has changed.
     * @param stage The stage associated with this participant.
     * @param state The new connection state.
     * @param exception Information about the error, if any (otherwise null).
     */
    default void onConnectionStateChanged(Stage stage, Stage.ConnectionState state, BroadcastException exception) {
    }

    /**
     * Callback for when an error occurs on the stage.
     * @param exception Information about the error.
     */
    default void onError(final BroadcastException exception) {
    }
}
