// Stand-in for the native side of one IVS Stage (see NativeCore): its participant in the shared
// stage of its token, what it publishes, its subscriptions to the others, mute states, simulcast
// layers and stats, all as this stand-in tracks them.
package standin.ivs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ivs.broadcast.AudioStageStream;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.ImageStageStream;
import com.amazonaws.ivs.broadcast.LocalAudioStats;
import com.amazonaws.ivs.broadcast.LocalVideoStats;
import com.amazonaws.ivs.broadcast.ParticipantInfo;
import com.amazonaws.ivs.broadcast.QualityStats;
import com.amazonaws.ivs.broadcast.RemoteAudioStats;
import com.amazonaws.ivs.broadcast.RemoteStageStream;
import com.amazonaws.ivs.broadcast.RemoteStageStream.Layer;
import com.amazonaws.ivs.broadcast.RemoteVideoStats;
import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.StageStream;
import com.amazonaws.ivs.broadcast.StageVideoConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The native stage object kept under a Stage's handle. Its events reach the Stage through the
 * Stage's own callbacks, which post them to the main looper.
 */
final class StageNative {
    private static final String[] LAYER_LABELS = {"high", "medium", "low"};

    final Stage stage;
    final Context context;
    long handle;
    private NativeCore.SharedStage shared;
    private String participantId;
    private boolean published;
    private boolean hasAudio;
    private boolean hasVideo;
    private boolean audioMuted;
    private boolean videoStopped;
    private StageVideoConfiguration videoConfiguration;
    /** Tags of the devices bound to this stage's mixer. */
    private final Set<String> boundTags = new HashSet<>();
    /** The selected layer label of each publisher this stage subscribes to, by participant id. */
    private final Map<String, String> subscriptions = new HashMap<>();

    StageNative(Stage stage, Context context) {
        this.stage = stage;
        this.context = context;
    }

    static StageNative of(long handle) {
        return NativeCore.get(handle, StageNative.class);
    }

    /** Runs op on the stage under the handle; a released stage or a 0 handle does nothing. */
    static void with(long handle, Consumer<StageNative> op) {
        StageNative stage = of(handle);
        if (stage != null) {
            op.accept(stage);
        }
    }

    void join(String token) {
        synchronized (NativeCore.class) {
            if (shared != null) {
                return;
            }
            shared = NativeCore.stage(token);
            participantId = shared.join(this);
            NativeCore.invoke(stage, "onConnectionStateChanged", Stage.ConnectionState.CONNECTING, null);
            NativeCore.invoke(stage, "onConnectionStateChanged", Stage.ConnectionState.CONNECTED, null);
            NativeCore.invoke(stage, "onJoinedStage", info(true));
            for (StageNative other : shared.others(participantId, StageNative.class)) {
                NativeCore.invoke(stage, "onParticipantJoined", other.info(false));
                if (other.published) {
                    NativeCore.invoke(stage, "onParticipantStateChanged", other.participantId,
                            Stage.PublishState.PUBLISHED, other.audioMuted, other.videoStopped);
                }
                NativeCore.invoke(other.stage, "onParticipantJoined", info(false));
            }
        }
    }

    void leave() {
        synchronized (NativeCore.class) {
            if (shared == null) {
                return;
            }
            for (StageNative other : shared.others(participantId, StageNative.class)) {
                other.subscriptions.remove(participantId);
                NativeCore.invoke(other.stage, "onParticipantLeft", participantId);
            }
            shared.leave(participantId);
            shared = null;
            participantId = null;
            published = false;
            subscriptions.clear();
            NativeCore.invoke(stage, "onConnectionStateChanged", Stage.ConnectionState.DISCONNECTED, null);
        }
    }

    void mediaChanged(boolean audio, boolean video) {
        synchronized (NativeCore.class) {
            hasAudio = audio;
            hasVideo = video;
        }
    }

    void videoConfiguration(StageVideoConfiguration configuration) {
        synchronized (NativeCore.class) {
            videoConfiguration = configuration;
        }
    }

    void bind(String deviceTag) {
        synchronized (NativeCore.class) {
            boundTags.add(deviceTag);
        }
    }

    boolean publish() {
        synchronized (NativeCore.class) {
            if (shared == null) {
                return false;
            }
            if (!published) {
                published = true;
                NativeCore.invoke(stage, "onPublishStateChanged", Stage.PublishState.ATTEMPTING_PUBLISH);
                NativeCore.invoke(stage, "onPublishStateChanged", Stage.PublishState.PUBLISHED);
                tellOthersState();
            }
            return true;
        }
    }

    /**
     * Subscribes to a publishing participant: its audio and video arrive as remote streams.
     */
    boolean subscribe(String publisherId) {
        synchronized (NativeCore.class) {
            StageNative publisher = shared == null ? null : shared.member(publisherId, StageNative.class);
            if (publisher == null || !publisher.published) {
                return false;
            }
            if (subscriptions.containsKey(publisherId)) {
                return true;
            }
            subscriptions.put(publisherId, "");
            List<StageStream> streams = new ArrayList<>();
            if (publisher.hasAudio) {
                streams.add(remoteStream(AudioStageStream.class, publisherId, true));
            }
            if (publisher.hasVideo) {
                streams.add(remoteStream(ImageStageStream.class, publisherId, false));
            }
            NativeCore.invoke(stage, "onParticipantSubscribeStateChanged", publisherId, Stage.SubscribeState.ATTEMPTING_SUBSCRIBE);
            NativeCore.invoke(stage, "onParticipantSubscribeStateChanged", publisherId, Stage.SubscribeState.SUBSCRIBED);
            if (!streams.isEmpty()) {
                NativeCore.invoke(stage, "onStreamsAdded", publisherId, streams.toArray(new StageStream[0]));
            }
            Layer[] layers = layers(publisherId);
            if (layers.length > 0) {
                NativeCore.invoke(stage, "onStreamLayersChanged", publisherId, layers);
            }
            return true;
        }
    }

    /**
     * Selects the layer with this label of a subscribed publisher's video; an empty label leaves
     * the choice to the stand-in, which takes the highest layer.
     */
    void selectLayer(String publisherId, String label) {
        synchronized (NativeCore.class) {
            if (!subscriptions.containsKey(publisherId)) {
                return;
            }
            Layer[] layers = layers(publisherId);
            String chosen = null;
            for (Layer layer : layers) {
                if (label.isEmpty() || layer.label.equals(label)) {
                    chosen = layer.label;
                    break;
                }
            }
            if (chosen == null && layers.length == 0) {
                return;
            }
            if (chosen == null) {
                NativeCore.invoke(stage, "onStreamLayerSelected", publisherId, null, RemoteStageStream.LayerSelectedReason.UNAVAILABLE);
                return;
            }
            subscriptions.put(publisherId, chosen);
            NativeCore.invoke(stage, "onStreamLayerSelected", publisherId, selectedLayer(publisherId), RemoteStageStream.LayerSelectedReason.SELECTED);
        }
    }

    void setMuted(boolean audio, boolean muted) {
        synchronized (NativeCore.class) {
            if ((audio ? audioMuted : videoStopped) == muted) {
                return;
            }
            if (audio) {
                audioMuted = muted;
            } else {
                videoStopped = muted;
            }
            if (shared != null) {
                NativeCore.invoke(stage, "onLocalParticipantMuted", info(true), audioMuted, videoStopped);
                if (published) {
                    tellOthersState();
                }
            }
        }
    }

    /**
     * The publisher's simulcast layers as this stage sees them: full, half and quarter size of
     * its video configuration when simulcast is on, none otherwise.
     */
    Layer[] layers(String publisherId) {
        synchronized (NativeCore.class) {
            StageNative publisher = shared == null ? null : shared.member(publisherId, StageNative.class);
            StageVideoConfiguration config = publisher == null ? null : publisher.videoConfiguration;
            if (config == null || !config.simulcast.isEnabled() || !subscriptions.containsKey(publisherId)) {
                return new Layer[0];
            }
            Layer[] layers = new Layer[LAYER_LABELS.length];
            for (int i = 0; i < layers.length; i++) {
                int scale = 1 << i;
                layers[i] = NativeCore.make(Layer.class, LAYER_LABELS[i], config.getMaxBitrate() / (scale * scale),
                        (int) config.getSize().x / scale, (int) config.getSize().y / scale,
                        config.getTargetFramerate(), LAYER_LABELS[i].equals(subscriptions.get(publisherId)));
            }
            return layers;
        }
    }

    Layer selectedLayer(String publisherId) {
        for (Layer layer : layers(publisherId)) {
            if (layer.selected) {
                return layer;
            }
        }
        return null;
    }

    /**
     * Reports the quality stats of a participant's audio or video, local or remote, to this stage.
     */
    void qualityStats(String ofParticipant, boolean audio) {
        synchronized (NativeCore.class) {
            StageNative owner = owner(ofParticipant);
            if (owner == null) {
                return;
            }
            long[] sent = owner.audioSent(audio);
            QualityStats.NetworkQuality quality = QualityStats.NetworkQuality.EXCELLENT;
            if (owner == this) {
                if (audio) {
                    NativeCore.invoke(stage, "onLocalAudioStats", ofParticipant, NativeCore.make(LocalAudioStats.class, quality, sent[0], sent[1]));
                } else {
                    LocalVideoStats stats = NativeCore.make(LocalVideoStats.class, quality, sent[0], sent[1]);
                    NativeCore.invoke(stage, "onLocalVideoStats", ofParticipant, (Object) new LocalVideoStats[]{stats});
                }
            } else if (audio) {
                NativeCore.invoke(stage, "onRemoteAudioStats", ofParticipant, NativeCore.make(RemoteAudioStats.class,
                        quality, 0L, sent[0], 0L, 0L, sent[1], 0L, 0d, 0d, 0d, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
                        (double) owner.audioLevel(), "audio/opus"));
            } else {
                Layer layer = selectedLayer(ofParticipant);
                StageVideoConfiguration config = owner.videoConfiguration;
                float width = layer != null ? layer.width : config != null ? config.getSize().x : 0;
                float height = layer != null ? layer.height : config != null ? config.getSize().y : 0;
                NativeCore.invoke(stage, "onRemoteVideoStats", ofParticipant, NativeCore.make(RemoteVideoStats.class,
                        quality, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0d, 0d, 0d, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0d, 0L,
                        0d, (long) width, (long) height, config != null ? (double) config.getTargetFramerate() : 0d, "video/H264"));
            }
        }
    }

    /**
     * Reports the RTC stats of a participant's audio or video to this stage: outbound for its own
     * streams, inbound for a subscribed publisher's.
     */
    void rtcStats(String ofParticipant, boolean audio) {
        synchronized (NativeCore.class) {
            StageNative owner = owner(ofParticipant);
            if (owner == null) {
                return;
            }
            long[] sent = owner.audioSent(audio);
            boolean local = owner == this;
            Map<String, String> rtp = new HashMap<>();
            rtp.put("kind", audio ? "audio" : "video");
            rtp.put(local ? "packetsSent" : "packetsReceived", Long.toString(sent[0]));
            rtp.put(local ? "bytesSent" : "bytesReceived", Long.toString(sent[1]));
            Map<String, Map<String, String>> stats = new HashMap<>();
            stats.put(local ? "outbound-rtp" : "inbound-rtp", rtp);
            NativeCore.invoke(stage, "onRTCStats", ofParticipant, audio, stats);
        }
    }

    private StageNative owner(String participantIdOf) {
        if (participantIdOf.equals(participantId)) {
            return this;
        }
        return subscriptions.containsKey(participantIdOf) ? shared.member(participantIdOf, StageNative.class) : null;
    }

    /** Buffers and bytes appended to the audio inputs bound to this stage; no video frames are counted. */
    private long[] audioSent(boolean audio) {
        long[] sent = new long[2];
        if (audio) {
            for (ShadowAudioSource.AudioInput input : NativeCore.all(ShadowAudioSource.AudioInput.class)) {
                if (boundTags.contains(input.tag)) {
                    sent[0] += input.buffers;
                    sent[1] += input.bytes;
                }
            }
        }
        return sent;
    }

    private float audioLevel() {
        float level = 0;
        for (ShadowAudioSource.AudioInput input : NativeCore.all(ShadowAudioSource.AudioInput.class)) {
            if (boundTags.contains(input.tag)) {
                level = Math.max(level, input.lastRms);
            }
        }
        return audioMuted ? 0 : level;
    }

    private void tellOthersState() {
        for (StageNative other : shared.others(participantId, StageNative.class)) {
            NativeCore.invoke(other.stage, "onParticipantStateChanged", participantId,
                    published ? Stage.PublishState.PUBLISHED : Stage.PublishState.NOT_PUBLISHED, audioMuted, videoStopped);
        }
    }

    private ParticipantInfo info(boolean local) {
        return NativeCore.make(ParticipantInfo.class, participantId, "", local, true, true);
    }

    /**
     * A remote stream of the publisher on a participant source device, bound to this stage.
     */
    private <T extends StageStream> T remoteStream(Class<T> type, String publisherId, boolean audio) {
        Device.Descriptor descriptor = (Device.Descriptor) NativeCore.invokeStatic("ParticipantImageSource",
                "createParticipantDescriptor", shared.token, publisherId, audio);
        long sourceHandle = NativeCore.newHandle(audio ? descriptor : new ShadowSurfaceSource.ImageInput());
        String tag = descriptor.urn + "@" + handle;
        Object device = audio
                ? NativeCore.make(NativeCore.sdkClass("ParticipantAudioSource"), descriptor, context, tag, sourceHandle)
                : NativeCore.make(NativeCore.sdkClass("ParticipantImageSource"), descriptor, context,
                        new Handler(Looper.getMainLooper()), tag, sourceHandle);
        T stream = NativeCore.make(type, device, publisherId);
        NativeCore.invoke(stream, "setHandle", handle);
        return stream;
    }
}
