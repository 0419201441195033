package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

/** I1 error paths, I6 audio stats, I7 quality and RTC stats, I8 simulcast layers, I9 mute. */
@RunWith(RobolectricTestRunner.class)
public class StageTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceDiscovery discovery = new DeviceDiscovery(context);
    private final CustomAudioSource mic = discovery.createAudioInputSource(1, BroadcastConfiguration.AudioSampleRate.RATE_48000, AudioDevice.Format.INT16);
    private final AudioLocalStageStream localAudio = new AudioLocalStageStream(mic);
    private final List<Stage> stages = new ArrayList<>();
    /** The viewer's remote streams, and what its renderer was told of layers and mutes. */
    private final List<StageStream> remote = new ArrayList<>();
    private final List<String> seen = new ArrayList<>();

    @After
    public void releaseAll() {
        for (Stage stage : stages) {
            stage.release();
        }
        mic.release();
        discovery.release();
    }

    @Test
    public void audioStatsCallbackGetsTheLevelsOfAppendedSamples() {
        float[] levels = new float[2];
        localAudio.setStatsCallback((rms, peak) -> {
            levels[0] = rms;
            levels[1] = peak;
        });
        assertEquals("only direct buffers are taken", -1, mic.appendBuffer(ByteBuffer.allocate(8), 8, 0));
        assertEquals(4, mic.appendBuffer(pcm(16384, 0, 0, 0), 8, 0));
        idle();
        assertEquals(0.25f, levels[0], 1e-4f);
        assertEquals(0.5f, levels[1], 1e-4f);
    }

    @Test
    public void qualityAndRtcStatsReachTheStreamListeners() {
        joinPublisherAndViewer(Collections.singletonList(localAudio), null);
        mic.appendBuffer(pcm(100, 200), 4, 0);
        mic.appendBuffer(pcm(300, 400), 4, 0);
        List<Object> stats = new ArrayList<>();
        StageStream.Listener listener = listener(stats);
        remote.get(0).setListener(listener);
        localAudio.setListener(listener);

        remote.get(0).requestQualityStats();
        remote.get(0).requestRTCStats();
        localAudio.requestQualityStats();
        idle();

        RemoteAudioStats received = (RemoteAudioStats) stats.get(0);
        assertEquals(8, received.bytesReceived);
        assertEquals(2, received.packetsReceived);
        assertEquals("8", ((Map<?, ?>) ((Map<?, ?>) stats.get(1)).get("inbound-rtp")).get("bytesReceived"));
        assertEquals(8, ((LocalAudioStats) stats.get(2)).bytesSent);
    }

    @Test
    public void viewerSeesTheSimulcastLayersAndGetsThePreferredOne() {
        CustomImageSource image = discovery.createImageInputSource(new BroadcastConfiguration.Vec2(1280, 720));
        StageVideoConfiguration config = new StageVideoConfiguration();
        config.setSize(new BroadcastConfiguration.Vec2(1280, 720));
        config.simulcast.setEnabled(true);
        joinPublisherAndViewer(Collections.singletonList(new ImageLocalStageStream(image, config)), "low");

        RemoteStageStream video = (RemoteStageStream) remote.get(0);
        List<String> labels = new ArrayList<>();
        for (RemoteStageStream.Layer layer : video.getLayers()) {
            labels.add(layer.label + " " + layer.width + "x" + layer.height);
        }
        assertEquals(Arrays.asList("high 1280x720", "medium 640x360", "low 320x180"), labels);
        assertEquals("low", video.getSelectedLayer().label);
        assertTrue(seen.contains("selected low SELECTED"));
        RemoteStageStream.LayerConstraints smallerThan720p = new RemoteStageStream.LayerConstraints();
        smallerThan720p.setMaxWidth(1279);
        assertEquals("medium", video.getFirstLayerWithConstraintsOr(smallerThan720p, null).label);
        image.release();
    }

    @Test
    public void muteReachesTheOtherParticipant() {
        joinPublisherAndViewer(Collections.singletonList(localAudio), null);
        localAudio.setMuted(true);
        idle();
        assertTrue(seen.contains("muted AUDIO true"));
        assertTrue(remote.get(0).getMuted());
    }

    @Test
    public void joinIsRefusedOffTheMainThreadAndAfterRelease() throws InterruptedException {
        Stage stage = new Stage(context, "errors-token", null);
        AtomicReference<BroadcastException> offMain = new AtomicReference<>();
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

        stage.release();
        try {
            stage.join();
        } catch (BroadcastException e) {
            assertEquals(ErrorType.ERROR_INVALID_STATE, e.getError());
            return;
        }
        throw new AssertionError("join after release");
    }

    /** A publisher of the streams and a viewer subscribing to it, preferring the layer label. */
    private void joinPublisherAndViewer(List<LocalStageStream> streams, String preferredLayer) {
        String token = "token-" + hashCode();
        Stage publisher = new Stage(context, token, StageExampleTest.strategy(streams, Stage.SubscribeType.NONE));
        Stage viewer = new Stage(context, token, new PreferLayer(preferredLayer));
        stages.add(publisher);
        stages.add(viewer);
        viewer.addRenderer(new StageRenderer() {
            @Override
            public void onStreamsAdded(Stage stage, ParticipantInfo participant, List<StageStream> streams) {
                remote.addAll(streams);
            }

            @Override
            public void onStreamLayerSelected(Stage stage, ParticipantInfo participant, RemoteStageStream stream,
                                              RemoteStageStream.Layer layer, RemoteStageStream.LayerSelectedReason reason) {
                seen.add("selected " + layer.label + " " + reason);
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
        idle();
    }

    private static class PreferLayer implements Stage.Strategy {
        private final String label;

        PreferLayer(String label) {
            this.label = label;
        }

        @Override
        public boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participant) {
            return false;
        }

        @Override
        public Stage.SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participant) {
            return Stage.SubscribeType.AUDIO_VIDEO;
        }

        @Override
        public List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participant) {
            return null;
        }

        @Override
        public RemoteStageStream.Layer preferredLayerForStream(Stage stage, ParticipantInfo participant, RemoteStageStream stream) {
            for (RemoteStageStream.Layer layer : stream.getLayers()) {
                if (layer.label.equals(label)) {
                    return layer;
                }
            }
            return null;
        }
    }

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

    private static ByteBuffer pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            buffer.putShort((short) sample);
        }
        return buffer;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
