// Stand-in for the native side of one IVS Stage (see NativeCore): its participant in the shared
// stage of its token, what it publishes, its subscriptions to the others and the remote streams
// they carry (with the audio levels and frames of what the others publish), mute states, simulcast
// layers and stats, all as this stand-in tracks them.
package standin.ivs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ivs.broadcast.AudioStageStream;
import com.amazonaws.ivs.broadcast.BroadcastException;
import com.amazonaws.ivs.broadcast.Device;
import com.amazonaws.ivs.broadcast.ErrorType;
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
import com.amazonaws.ivs.broadcast.SurfaceSource;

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
    /** Indexes of the audio and the video of a subscription. */
    private static final int AUDIO = 0;
    private static final int VIDEO = 1;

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
    /** This stage's subscriptions to publishers, by participant id. */
    private final Map<String, Subscription> subscriptions = new HashMap<>();

    /**
     * A subscription: the selected layer's label, whether the stand-in chooses the layer, whether
     * video is paused, and the remote audio and video streams it holds, with the handles of their
     * devices' inputs.
     */
    private static final class Subscription {
        String layer = "";
        boolean adapting;
        boolean videoPaused;
        final StageStream[] streams = new StageStream[2];
        final long[] inputs = new long[2];

        void free() {
            for (long input : inputs) {
                NativeCore.free(input);
            }
        }
    }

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
            if (token.isEmpty()) {
                // The stage service refuses a token it can't read: the stage joins nothing.
                NativeCore.invoke(stage, "onConnectionStateChanged", Stage.ConnectionState.CONNECTING, null);
                NativeCore.invoke(stage, "onConnectionStateChanged", Stage.ConnectionState.DISCONNECTED,
                        new BroadcastException("Stage", ErrorType.ERROR_INVALID_PARAMETER, 0, "Invalid token", true));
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
                Subscription subscription = other.subscriptions.remove(participantId);
                if (subscription != null) {
                    subscription.free();
                }
                NativeCore.invoke(other.stage, "onParticipantLeft", participantId);
            }
            shared.leave(participantId);
            shared = null;
            participantId = null;
            published = false;
            subscriptions.values().forEach(Subscription::free);
            subscriptions.clear();
            NativeCore.invoke(stage, "onConnectionStateChanged", Stage.ConnectionState.DISCONNECTED, null);
        }
    }

    /** Takes what this stage now publishes; its subscribers drop the streams that went and get those that came. */
    void mediaChanged(boolean audio, boolean video) {
        synchronized (NativeCore.class) {
            hasAudio = audio;
            hasVideo = video;
            if (published) {
                for (StageNative other : shared.others(participantId, StageNative.class)) {
                    if (other.subscriptions.containsKey(participantId)) {
                        other.syncStreams(participantId);
                    }
                }
            }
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
     * Stops publishing: the subscribers drop this stage's streams and their subscriptions to it,
     * and every stage hears it is no longer published.
     */
    void unpublish() {
        synchronized (NativeCore.class) {
            if (!published) {
                return;
            }
            published = false;
            NativeCore.invoke(stage, "onPublishStateChanged", Stage.PublishState.NOT_PUBLISHED);
            for (StageNative other : shared.others(participantId, StageNative.class)) {
                if (other.subscriptions.containsKey(participantId)) {
                    other.syncStreams(participantId);
                    other.subscriptions.remove(participantId);
                    NativeCore.invoke(other.stage, "onParticipantSubscribeStateChanged", participantId, Stage.SubscribeState.NOT_SUBSCRIBED);
                }
            }
            tellOthersState();
        }
    }

    /**
     * Subscribes to a publishing participant: its audio and video arrive as remote streams once
     * the SDK, right after subscribing, has paused or resumed the video.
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
            Subscription subscription = new Subscription();
            subscriptions.put(publisherId, subscription);
            NativeCore.invoke(stage, "onParticipantSubscribeStateChanged", publisherId, Stage.SubscribeState.ATTEMPTING_SUBSCRIBE);
            NativeCore.invoke(stage, "onParticipantSubscribeStateChanged", publisherId, Stage.SubscribeState.SUBSCRIBED);
            new Handler(Looper.getMainLooper()).post(() -> {
                synchronized (NativeCore.class) {
                    if (subscriptions.get(publisherId) == subscription) {
                        syncStreams(publisherId);
                    }
                }
            });
            return true;
        }
    }

    /** Pauses or resumes the video of a subscribed publisher: its video stream goes or comes back. */
    void pauseVideo(String publisherId, boolean paused) {
        synchronized (NativeCore.class) {
            Subscription subscription = subscriptions.get(publisherId);
            if (subscription != null && subscription.videoPaused != paused) {
                subscription.videoPaused = paused;
                syncStreams(publisherId);
            }
        }
    }

    /**
     * Brings the remote streams this stage holds of a subscribed publisher in line with what the
     * publisher publishes and this stage takes: the streams that went are removed (their devices'
     * inputs freed), those that came are added.
     */
    private void syncStreams(String publisherId) {
        Subscription subscription = subscriptions.get(publisherId);
        StageNative publisher = shared.member(publisherId, StageNative.class);
        boolean live = publisher != null && publisher.published;
        boolean[] wanted = {live && publisher.hasAudio, live && publisher.hasVideo && !subscription.videoPaused};
        List<StageStream> removed = new ArrayList<>();
        List<StageStream> added = new ArrayList<>();
        for (int i = AUDIO; i <= VIDEO; i++) {
            if (subscription.streams[i] != null && !wanted[i]) {
                removed.add(subscription.streams[i]);
                subscription.streams[i] = null;
                NativeCore.free(subscription.inputs[i]);
            } else if (subscription.streams[i] == null && wanted[i]) {
                subscription.inputs[i] = NativeCore.newHandle(i == AUDIO ? new ShadowAudioSource.AudioInput() : new ShadowSurfaceSource.ImageInput());
                subscription.streams[i] = remoteStream(publisherId, i == AUDIO, subscription.inputs[i]);
                added.add(subscription.streams[i]);
            }
        }
        if (!removed.isEmpty()) {
            NativeCore.invoke(stage, "onStreamsRemoved", publisherId, removed.toArray(new StageStream[0]));
        }
        if (!added.isEmpty()) {
            NativeCore.invoke(stage, "onStreamsAdded", publisherId, added.toArray(new StageStream[0]));
        }
        Layer[] layers = layers(publisherId);
        if (added.contains(subscription.streams[VIDEO]) && layers.length > 0) {
            NativeCore.invoke(stage, "onStreamLayersChanged", publisherId, layers);
        }
    }

    /**
     * Selects the layer with this label of a subscribed publisher's video; an empty label leaves
     * the choice to the stand-in, which takes the highest layer and is then adapting. A change of
     * adapting reaches the stage.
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
            Subscription subscription = subscriptions.get(publisherId);
            boolean adaptionChanged = subscription.adapting != label.isEmpty();
            subscription.layer = chosen;
            subscription.adapting = label.isEmpty();
            NativeCore.invoke(stage, "onStreamLayerSelected", publisherId, selectedLayer(publisherId), RemoteStageStream.LayerSelectedReason.SELECTED);
            if (adaptionChanged) {
                NativeCore.invoke(stage, "onStreamAdaptionChanged", publisherId, subscription.adapting);
            }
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
                        config.getTargetFramerate(), LAYER_LABELS[i].equals(subscriptions.get(publisherId).layer));
            }
            return layers;
        }
    }

    boolean isAdapting(String publisherId) {
        synchronized (NativeCore.class) {
            Subscription subscription = subscriptions.get(publisherId);
            return subscription != null && subscription.adapting;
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
            long[] sent = owner.sent(audio);
            // Network quality here is always EXCELLENT, while the SDK rates it from the measured
            // connection.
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
                ShadowSurfaceSource.ImageInput received = NativeCore.get(subscriptions.get(ofParticipant).inputs[VIDEO], ShadowSurfaceSource.ImageInput.class);
                long frames = received == null ? 0 : received.frames;
                long bytes = received == null ? 0 : received.bytes;
                Layer layer = selectedLayer(ofParticipant);
                StageVideoConfiguration config = owner.videoConfiguration;
                float width = layer != null ? layer.width : config != null ? config.getSize().x : 0;
                float height = layer != null ? layer.height : config != null ? config.getSize().y : 0;
                NativeCore.invoke(stage, "onRemoteVideoStats", ofParticipant, NativeCore.make(RemoteVideoStats.class,
                        quality, 0L, frames, 0L, 0L, 0L, bytes, 0L, 0L, 0d, 0d, 0d, 0L, frames, 0L, 0L, 0L, 0L, 0L, 0L, 0d, 0L,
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
            long[] sent = owner.sent(audio);
            boolean local = owner == this;
            // Only kind, packets and bytes are filled in, while a WebRTC outbound-rtp or
            // inbound-rtp report carries many more fields.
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

    /**
     * Buffers and bytes appended to the audio inputs, or frames and bytes taken by the image
     * inputs, bound to this stage.
     */
    private long[] sent(boolean audio) {
        long[] sent = new long[2];
        if (audio) {
            for (ShadowAudioSource.AudioInput input : NativeCore.all(ShadowAudioSource.AudioInput.class)) {
                if (boundTags.contains(input.tag)) {
                    sent[0] += input.buffers;
                    sent[1] += input.bytes;
                }
            }
        } else {
            for (ShadowSurfaceSource.ImageInput input : NativeCore.all(ShadowSurfaceSource.ImageInput.class)) {
                if (boundTags.contains(input.tag)) {
                    sent[0] += input.frames;
                    sent[1] += input.bytes;
                }
            }
        }
        return sent;
    }

    /** Hands the levels of a buffer appended to an audio input to the remote audio devices that receive it and want stats. */
    static void audioSent(ShadowAudioSource.AudioInput input, float rms, float peak) {
        synchronized (NativeCore.class) {
            for (Subscription subscription : subscriptionsTo(input.tag, AUDIO)) {
                ShadowAudioSource.AudioInput remote = NativeCore.get(subscription.inputs[AUDIO], ShadowAudioSource.AudioInput.class);
                if (remote != null && remote.statsWanted) {
                    NativeCore.invoke(subscription.streams[AUDIO].getDevice(), "onStats", rms, peak);
                }
            }
        }
    }

    /** Hands a frame taken by an image input to the remote image devices that receive it. */
    static void frameSent(ShadowSurfaceSource.ImageInput input) {
        synchronized (NativeCore.class) {
            for (Subscription subscription : subscriptionsTo(input.tag, VIDEO)) {
                ShadowSurfaceSource.ImageInput remote = NativeCore.get(subscription.inputs[VIDEO], ShadowSurfaceSource.ImageInput.class);
                if (remote != null) {
                    remote.width = input.width;
                    remote.height = input.height;
                    ShadowSurfaceSource.frame((SurfaceSource) subscription.streams[VIDEO].getDevice(), remote);
                }
            }
        }
    }

    /**
     * The subscriptions that hold the audio or video of a stage that publishes the device with
     * this tag, unmuted.
     */
    private static List<Subscription> subscriptionsTo(String deviceTag, int media) {
        List<Subscription> result = new ArrayList<>();
        for (StageNative publisher : NativeCore.all(StageNative.class)) {
            boolean muted = media == AUDIO ? publisher.audioMuted : publisher.videoStopped;
            if (publisher.published && !muted && publisher.boundTags.contains(deviceTag)) {
                for (StageNative other : publisher.shared.others(publisher.participantId, StageNative.class)) {
                    Subscription subscription = other.subscriptions.get(publisher.participantId);
                    if (subscription != null && subscription.streams[media] != null) {
                        result.add(subscription);
                    }
                }
            }
        }
        return result;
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
     * A remote stream of the publisher on a participant source device with the given input,
     * bound to this stage.
     */
    private StageStream remoteStream(String publisherId, boolean audio, long sourceHandle) {
        Device.Descriptor descriptor = (Device.Descriptor) NativeCore.invokeStatic("ParticipantImageSource",
                "createParticipantDescriptor", shared.token, publisherId, audio);
        String tag = descriptor.urn + "@" + handle;
        Object device = audio
                ? NativeCore.make(NativeCore.sdkClass("ParticipantAudioSource"), descriptor, context, tag, sourceHandle)
                : NativeCore.make(NativeCore.sdkClass("ParticipantImageSource"), descriptor, context,
                        new Handler(Looper.getMainLooper()), tag, sourceHandle);
        Class<? extends StageStream> type = audio ? AudioStageStream.class : ImageStageStream.class;
        StageStream stream = NativeCore.make(type, device, publisherId);
        NativeCore.invoke(stream, "setHandle", handle);
        return stream;
    }
}
