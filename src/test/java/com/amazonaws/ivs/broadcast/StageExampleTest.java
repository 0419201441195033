/*
 * Two stages join with the same token. The publisher's strategy publishes a custom 1280x720 image
 * stream and a mono audio stream and subscribes to nothing; the viewer publishes nothing and
 * subscribes to audio and video. Each renderer event the viewer gets is recorded as a line and
 * printed. The main looper is idled after both joins, after one audio buffer and one frame are
 * pushed, and after the publisher leaves, and the recorded lines are then compared with the
 * expected sequence. Everything is released at the end.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: two stages join with one token; one publishes a custom image source and custom audio,
 * the other subscribes and its renderer sees the participant, its streams, the audio level and a
 * frame it receives, and prints them; then both leave.
 * The stage service and the SDK's native core are the stand-in in stubs/robolectric (standin.ivs).
 */
@RunWith(RobolectricTestRunner.class)
public class StageExampleTest {
    @Test
    public void twoStagesJoinPublishSubscribeAndLeave() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceDiscovery discovery = new DeviceDiscovery(context);
        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(1280, 720));
        CustomAudioSource audio = discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16);

        // The stream list is not empty, so this stage publishes; SubscribeType NONE keeps it from
        // subscribing.
        Stage publisher = new Stage(context, "example-token",
                strategy(Arrays.asList(new ImageLocalStageStream(image), new AudioLocalStageStream(audio)), Stage.SubscribeType.NONE));
        // An empty list means shouldPublishFromParticipant returns false, so the viewer only
        // subscribes.
        Stage viewer = new Stage(context, "example-token", strategy(Collections.emptyList(), Stage.SubscribeType.AUDIO_VIDEO));
        List<String> seen = new ArrayList<>();
        // Each event line is kept, to be compared in order, and also printed.
        Consumer<String> see = line -> {
            seen.add(line);
            System.out.println(line);
        };
        viewer.addRenderer(new StageRenderer() {
            @Override
            public void onParticipantJoined(Stage stage, ParticipantInfo participant) {
                // Per the expected lines, the viewer itself is participant-2 and the publisher is
                // participant-1.
                see.accept((participant.isLocal ? "I joined as " : "joined ") + participant.participantId);
            }

            @Override
            public void onParticipantSubscribeStateChanged(Stage stage, ParticipantInfo participant, Stage.SubscribeState state) {
                see.accept(participant.participantId + " " + state);
            }

            @Override
            public void onStreamsAdded(Stage stage, ParticipantInfo participant, List<StageStream> streams) {
                String id = participant.participantId;
                for (StageStream stream : streams) {
                    see.accept(id + " " + stream.getStreamType());
                    // A stream that is not an image stream is taken to be audio and cast to
                    // AudioStageStream.
                    if (stream instanceof ImageStageStream) {
                        // The viewer previews the video it receives and hears of each frame.
                        stream.getPreviewTextureView();
                        ((ImageDevice) stream.getDevice()).setOnFrameCallback(frame -> see.accept(id + " frame received"));
                    } else {
                        ((AudioStageStream) stream).setStatsCallback((rms, peak) ->
                                see.accept(String.format(Locale.ROOT, "%s audio level %.2f", id, rms)));
                    }
                }
            }

            @Override
            public void onParticipantLeft(Stage stage, ParticipantInfo participant) {
                see.accept("left " + participant.participantId);
            }
        });

        publisher.join();
        viewer.join();
        // Delivers the join, subscribe-state and streams-added events.
        shadowOf(Looper.getMainLooper()).idle();
        ByteBuffer samples = ByteBuffer.allocateDirect(8).order(ByteOrder.LITTLE_ENDIAN);
        // Four samples alternating +16384 and -16384 each square to 0.25, so their RMS is
        // sqrt(0.25) = 0.5.
        samples.putShort((short) 16384).putShort((short) -16384).putShort((short) 16384).putShort((short) -16384);
        // 8 bytes are the four 16-bit samples.
        audio.appendBuffer(samples, 8, 0);
        Canvas canvas = image.getInputSurface().lockCanvas(null);
        canvas.drawColor(0xff00ff00);
        image.getInputSurface().unlockCanvasAndPost(canvas);
        // Delivers the audio level and the frame to the viewer's callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        // The publisher leaving shows up on the viewer as NOT_SUBSCRIBED followed by the left
        // event.
        publisher.leave();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("I joined as participant-2", "joined participant-1",
                "participant-1 ATTEMPTING_SUBSCRIBE", "participant-1 SUBSCRIBED",
                "participant-1 AUDIO", "participant-1 VIDEO",
                "participant-1 audio level 0.50", "participant-1 frame received",
                "participant-1 NOT_SUBSCRIBED", "left participant-1"), seen);

        viewer.leave();
        publisher.release();
        viewer.release();
        image.release();
        audio.release();
        discovery.release();
    }

    /** Publishes the given streams and subscribes to others as given. */
    static Stage.Strategy strategy(List<LocalStageStream> streams, Stage.SubscribeType subscribe) {
        // The list is held, not copied, so a caller that changes it and then refreshes the stage
        // changes what is published.
        return new Stage.Strategy() {
            @Override
            public boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participant) {
                // Publishing is asked for only while there is something to publish.
                return !streams.isEmpty();
            }

            @Override
            public Stage.SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participant) {
                return subscribe;
            }

            @Override
            public List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participant) {
                return streams;
            }
        };
    }
}
