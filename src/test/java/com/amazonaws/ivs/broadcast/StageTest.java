/*
 * Most tests join a publisher and a viewer on a shared token through joinPublisherAndViewer. The
 * viewer's renderer keeps its remote streams in remote and the events it sees in seen. The tests
 * then push samples and frames, change strategies, mute and request stats, idling the main looper
 * so that callbacks arrive before each assertion. Every test instance builds its own mono 48 kHz
 * mic, 8x4 image source and local streams, and releaseAll frees the stages and then the sources.
 * Other tests cover a chat participant that does not publish and the ways a join is refused.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** I1 changes after publishing and error paths, I3 remote video, I6 audio stats, I7 quality and RTC stats, I8 simulcast layers, I9 mute. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    /**
     * JUnit makes a new instance for every test, so these sources and streams are fresh each time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceDiscovery discovery = new DeviceDiscovery(context);
    private final CustomAudioSource mic = discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16);
    private final AudioLocalStageStream localAudio = new AudioLocalStageStream(mic);
    /**
     * An 8x4 frame is 8*4*4 = 128 bytes, which keeps the byte counts below easy to check.
     */
    private final CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(8, 4));
    private final ImageLocalStageStream localVideo = new ImageLocalStageStream(image);
    /**
     * Its label and type are changed during a test and then taken up by refreshStrategy.
     */
    private final ViewerStrategy viewerStrategy = new ViewerStrategy();
    private Stage publisher;
    private Stage viewer;
    /** The viewer's remote streams, and what the renderers were told of publish states, layers and mutes. */
    private final List<StageStream> remote = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();

    @After
    public void releaseAll() {
        // The publisher and the viewer are set together by joinPublisherAndViewer; tests that
        // never call it leave both null.
        if (publisher != null) {
            publisher.release();
            viewer.release();
        }
        image.release();
        mic.release();
        discovery.release();
    }

    @Test
    public void audioStatsCallbacksGetTheLevelsOfAppendedSamplesOnBothSides() {
        joinPublisherAndViewer(Collections.singletonList(localAudio));
        // Holds local RMS, local peak, remote RMS and remote peak, in that order.
        float[] levels = new float[4];
        localAudio.setStatsCallback((rms, peak) -> {
            levels[0] = rms;
            levels[1] = peak;
        });
        ((AudioStageStream) remote.get(0)).setStatsCallback((rms, peak) -> {
            levels[2] = rms;
            levels[3] = peak;
        });
        assertEquals("only direct buffers are taken", -1, mic.appendBuffer(ByteBuffer.allocate(8), 8, 0));
        // 8 bytes give 4 samples. The peak is 16384/32768 = 0.5, and the RMS is sqrt(0.25/4) =
        // 0.25.
        assertEquals(4, mic.appendBuffer(pcm(16384, 0, 0, 0), 8, 0));
        idle();
        // The viewer reports the same levels as the sender.
        assertArrayEquals(new float[]{0.25f, 0.5f, 0.25f, 0.5f}, levels, 1e-4f);
    }

    @Test
    public void framesAndStatsOfWhatWasSentReachTheViewer() {
        joinPublisherAndViewer(Arrays.asList(localAudio, localVideo));
        List<ImageDeviceFrame> frames = new ArrayList<>();
        ((ImageDevice) remote.get(1).getDevice()).setOnFrameCallback(frames::add);
        // A one-element array lets the lambda count frames.
        int[] previewFrames = new int[1];
        remote.get(1).getPreviewTextureView().getSurfaceTexture().setOnFrameAvailableListener(texture -> previewFrames[0]++);
        // Two appends of 2 samples each make 8 bytes in 2 packets, as the received stats show.
        mic.appendBuffer(pcm(100, 200), 4, 0);
        mic.appendBuffer(pcm(300, 400), 4, 0);
        drawFrame();
        drawFrame();
        // Both the frame callback and the preview's texture see each of the two frames.
        assertEquals(2, frames.size());
        assertEquals(2, previewFrames[0]);

        List<Object> stats = new ArrayList<>();
        StageStream.Listener listener = listener(stats);
        // One listener appends every stats report in arrival order; indices 0 to 4 follow the
        // order of the requests below.
        remote.forEach(stream -> stream.setListener(listener));
        localAudio.setListener(listener);
        localVideo.setListener(listener);
        remote.get(0).requestQualityStats();
        remote.get(0).requestRTCStats();
        localAudio.requestQualityStats();
        localVideo.requestQualityStats();
        remote.get(1).requestQualityStats();
        idle();
        RemoteAudioStats received = (RemoteAudioStats) stats.get(0);
        assertEquals(8, received.bytesReceived);
        assertEquals(2, received.packetsReceived);
        // RTC stats come as nested string maps, so the byte count is the string "8".
        assertEquals("8", ((Map<?, ?>) ((Map<?, ?>) stats.get(1)).get("inbound-rtp")).get("bytesReceived"));
        assertEquals(8, ((LocalAudioStats) stats.get(2)).bytesSent);
        LocalVideoStats sent = (LocalVideoStats) ((List<?>) stats.get(3)).get(0);
        assertEquals(2, sent.packetsSent);
        // Two frames of 8x4 pixels at 4 bytes each come to 256 bytes.
        assertEquals(2 * 8 * 4 * 4, sent.bytesSent);
        assertEquals(2, ((RemoteVideoStats) stats.get(4)).framesReceived);

        // Released sources are freed: nothing of theirs is counted any more.
        mic.release();
        image.release();
        idle();
        localAudio.requestQualityStats();
        localVideo.requestQualityStats();
        idle();
        // Reports 5 and 6 answer the two requests made after release.
        assertEquals(0, ((LocalAudioStats) stats.get(5)).bytesSent);
        assertEquals(0, ((LocalVideoStats) ((List<?>) stats.get(6)).get(0)).packetsSent);
    }

    @Test
    public void viewerSeesTheSimulcastLayersAndGetsThePreferredOneOrAnAdaptingOne() {
        // With simulcast on for a 1280x720 source, the viewer is offered three layers.
        StageVideoConfiguration config = new StageVideoConfiguration();
        config.setSize(new BroadcastConfiguration.Vec2(1280, 720));
        config.simulcast.setEnabled(true);
        // The viewer's strategy prefers the layer labelled low.
        viewerStrategy.label = "low";
        joinPublisherAndViewer(Collections.singletonList(new ImageLocalStageStream(image, config)));

        RemoteStageStream video = (RemoteStageStream) remote.get(0);
        List<String> labels = new ArrayList<>();
        for (RemoteStageStream.Layer layer : video.getLayers()) {
            labels.add(layer.label + " " + layer.width + "x" + layer.height);
        }
        // Each layer halves the one before it: 1280x720, then 640x360, then 320x180.
        assertEquals(Arrays.asList("high 1280x720", "medium 640x360", "low 320x180"), labels);
        assertEquals("low", video.getSelectedLayer().label);
        assertTrue(seen.contains("selected low SELECTED"));
        RemoteStageStream.LayerConstraints smallerThan720p = new RemoteStageStream.LayerConstraints();
        // A maximum width of 1279 rules out high, and the first layer that fits, in the listed
        // order, is medium.
        smallerThan720p.setMaxWidth(1279);
        assertEquals("medium", video.getFirstLayerWithConstraintsOr(smallerThan720p, null).label);
        assertEquals("high", video.getHighestQualityLayer().label);
        assertEquals("low", video.getLowestQualityLayer().label);
        assertFalse(video.isAdapting());

        // With no label, preferredLayerForStream returns null, so the stage adapts and starts on
        // high.
        viewerStrategy.label = null;
        viewer.refreshStrategy();
        idle();
        assertTrue(video.isAdapting());
        assertEquals("high", video.getSelectedLayer().label);
        viewerStrategy.label = "medium";
        viewer.refreshStrategy();
        idle();
        assertFalse(video.isAdapting());
        // Keeps only the adaption events, which must be exactly one switch on and one switch off.
        seen.removeIf(event -> !event.startsWith("adaption"));
        assertEquals(Arrays.asList("adaption true", "adaption false"), seen);
    }

    @Test
    public void whatEitherSideChangesReachesTheOther() {
        // A mutable list, so the publisher's strategy sees the removals and additions made below.
        List<LocalStageStream> published = new ArrayList<>(Arrays.asList(localAudio, localVideo));
        // An audio-only subscription leaves out the published video.
        viewerStrategy.type = Stage.SubscribeType.AUDIO_ONLY;
        joinPublisherAndViewer(published);
        assertEquals("[AUDIO]", remoteTypes());
        // A mute on the publisher reaches the viewer as an event and as the remote stream's state.
        localAudio.setMuted(true);
        idle();
        assertTrue(seen.contains("muted AUDIO true"));
        assertTrue(remote.get(0).getMuted());

        viewerStrategy.type = Stage.SubscribeType.AUDIO_VIDEO;
        viewer.refreshStrategy();
        idle();
        assertEquals("[AUDIO, VIDEO]", remoteTypes());
        // Removing video from the published list and refreshing removes the stream from the
        // viewer.
        published.remove(localVideo);
        publisher.refreshStrategy();
        idle();
        assertEquals("[AUDIO]", remoteTypes());
        // A stage without a strategy still takes the streams it is sent.
        viewer.replaceStrategy(null);
        published.add(localVideo);
        publisher.refreshStrategy();
        idle();
        assertEquals("[AUDIO, VIDEO]", remoteTypes());

        // With nothing left to publish, the publisher reports NOT_PUBLISHED and the viewer sees it
        // too.
        published.clear();
        publisher.refreshStrategy();
        idle();
        assertEquals("[]", remoteTypes());
        assertTrue(seen.contains("publisher NOT_PUBLISHED"));
        assertTrue(seen.contains("viewer sees NOT_PUBLISHED"));
    }

    @Test
    public void aChatParticipantWatchesWithoutPublishing() {
        joinPublisherAndViewer(Collections.singletonList(localAudio));
        // It uses the same token as the helper, so it meets the publisher already in the stage.
        Stage chat = new Stage(context, "token-" + hashCode(), new ChatStrategy());
        List<String> chatSeen = new ArrayList<>();
        chat.addRenderer(new StageRenderer() {
            @Override
            public void onParticipantPublishStateChanged(Stage stage, ParticipantInfo participant, Stage.PublishState state) {
                chatSeen.add((participant.isLocal ? "self " : "other ") + state);
            }

            @Override
            public void onStreamsAdded(Stage stage, ParticipantInfo participant, List<StageStream> streams) {
                chatSeen.add(streams.size() + " streams");
            }
        });
        chat.join();
        idle();
        chat.release();
        // The chat participant sees the publisher's state and its one audio stream, but no publish
        // state of its own.
        assertEquals(Arrays.asList("other PUBLISHED", "1 streams"), chatSeen);
    }

    @Test
    public void joinIsRefusedOffTheMainThreadWithAnEmptyTokenAndAfterRelease() throws InterruptedException {
        // An empty token, with no strategy.
        Stage stage = new Stage(context, "", null);
        AtomicReference<BroadcastException> offMain = new AtomicReference<>();
        // A join on a worker thread throws ERROR_WRONG_THREAD; if nothing were thrown, offMain
        // would stay null and the assertion below would fail with a NullPointerException.
        Thread thread = new Thread(() -> {
            try {
                stage.join();
            } catch (BroadcastException e) {
                offMain.set(e);
            }
        });
        thread.start();
        thread.join();
        assertEquals(ErrorType.ERROR_WRONG_THREAD, offMain.get().getError());
        List<String> states = new ArrayList<>();
        // The renderer removes itself from inside its own callback once the stage disconnects.
        stage.addRenderer(new StageRenderer() {
            @Override
            public void onConnectionStateChanged(Stage stage, Stage.ConnectionState state, BroadcastException exception) {
                states.add(state + (exception == null ? "" : " " + exception.getError()));
                if (state == Stage.ConnectionState.DISCONNECTED) {
                    stage.removeRenderer(this);
                }
            }
        });
        // On the main thread the empty token is reported through the renderer, as CONNECTING and
        // then DISCONNECTED with ERROR_INVALID_PARAMETER, not thrown.
        stage.join();
        idle();
        assertEquals(Arrays.asList("CONNECTING", "DISCONNECTED ERROR_INVALID_PARAMETER"), states);

        stage.release();
        // After release, join throws ERROR_INVALID_STATE; falling through means no exception was
        // thrown, and the test fails.
        try {
            stage.join();
        } catch (BroadcastException e) {
            assertEquals(ErrorType.ERROR_INVALID_STATE, e.getError());
            return;
        }
        throw new AssertionError("join after release");
    }

    /** A publisher of the streams (while there are any) and a viewer subscribing to it by viewerStrategy. */
    private void joinPublisherAndViewer(List<LocalStageStream> streams) {
        // The token is unique to this test instance, and both stages share it so they join the
        // same stage.
        String token = "token-" + hashCode();
        publisher = new Stage(context, token, StageExampleTest.strategy(streams, Stage.SubscribeType.NONE));
        viewer = new Stage(context, token, viewerStrategy);
        // The publisher records only its own publish state.
        publisher.addRenderer(new StageRenderer() {
            @Override
            public void onParticipantPublishStateChanged(Stage stage, ParticipantInfo participant, Stage.PublishState state) {
                if (participant.isLocal) {
                    seen.add("publisher " + state);
                }
            }
        });
        // The viewer tracks its remote streams and records the publisher's publish state, layer
        // choices, adaption changes and mutes.
        viewer.addRenderer(new StageRenderer() {
            @Override
            public void onStreamsAdded(Stage stage, ParticipantInfo participant, List<StageStream> streams) {
                remote.addAll(streams);
            }

            @Override
            public void onStreamsRemoved(Stage stage, ParticipantInfo participant, List<StageStream> streams) {
                remote.removeAll(streams);
            }

            @Override
            public void onParticipantPublishStateChanged(Stage stage, ParticipantInfo participant, Stage.PublishState state) {
                if (!participant.isLocal) {
                    seen.add("viewer sees " + state);
                }
            }

            @Override
            public void onStreamLayerSelected(Stage stage, ParticipantInfo participant, RemoteStageStream stream,
                                              RemoteStageStream.Layer layer, RemoteStageStream.LayerSelectedReason reason) {
                seen.add("selected " + layer.label + " " + reason);
            }

            @Override
            public void onStreamAdaptionChanged(Stage stage, ParticipantInfo participant, RemoteStageStream stream, boolean adaptive) {
                seen.add("adaption " + adaptive);
            }

            @Override
            public void onStreamsMutedChanged(Stage stage, ParticipantInfo participant, List<StageStream> streams) {
                for (StageStream stream : streams) {
                    seen.add("muted " + stream.getStreamType() + " " + stream.getMuted());
                }
            }
        });
        publisher.join();
        viewer.join();
        // Delivers the joins, subscriptions and streams before the test goes on.
        idle();
    }

    /** Subscribes with the type and prefers the layer with the label; a null label leaves the layer to the stage. */
    private static class ViewerStrategy implements Stage.Strategy {
        String label;
        Stage.SubscribeType type = Stage.SubscribeType.AUDIO_VIDEO;

        @Override
        public boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participant) {
            return false;
        }

        @Override
        public Stage.SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participant) {
            return type;
        }

        @Override
        public List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participant) {
            return null;
        }

        @Override
        public RemoteStageStream.Layer preferredLayerForStream(Stage stage, ParticipantInfo participant, RemoteStageStream stream) {
            // Returns the first layer with a matching label; with a null label none matches, and
            // null leaves the choice to the stage.
            for (RemoteStageStream.Layer layer : stream.getLayers()) {
                if (layer.label.equals(label)) {
                    return layer;
                }
            }
            return null;
        }
    }

    /**
     * Appends every stats report, of any kind, to the one list in arrival order; mute changes are
     * ignored.
     */
    private static StageStream.Listener listener(List<Object> stats) {
        return new StageStream.Listener() {
            @Override
            public void onMutedChanged(boolean muted) {
            }

            @Override
            public void onRTCStats(Map<String, Map<String, String>> rtc) {
                stats.add(rtc);
            }

            @Override
            public void onLocalVideoStats(List<LocalVideoStats> local) {
                stats.add(local);
            }

            @Override
            public void onLocalAudioStats(LocalAudioStats local) {
                stats.add(local);
            }

            @Override
            public void onRemoteAudioStats(RemoteAudioStats received) {
                stats.add(received);
            }

            @Override
            public void onRemoteVideoStats(RemoteVideoStats received) {
                stats.add(received);
            }
        };
    }

    /**
     * Gives the remote stream types as text, for example [AUDIO, VIDEO].
     */
    private String remoteTypes() {
        List<StageStream.Type> types = new ArrayList<>();
        remote.forEach(stream -> types.add(stream.getStreamType()));
        return types.toString();
    }

    /**
     * Posting an unchanged canvas still sends a frame; the idle delivers it.
     */
    private void drawFrame() {
        Canvas canvas = image.getInputSurface().lockCanvas(null);
        image.getInputSurface().unlockCanvasAndPost(canvas);
        idle();
    }

    /**
     * Writes 2 little-endian bytes per sample into a direct buffer and leaves it positioned after
     * the last sample, so callers pass the byte count, for example 4 for pcm(100, 200).
     */
    private static ByteBuffer pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            buffer.putShort((short) sample);
        }
        return buffer;
    }

    /**
     * Runs every task pending on the main looper, which is where stage and device callbacks
     * arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
