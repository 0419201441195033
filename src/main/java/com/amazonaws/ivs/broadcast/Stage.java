/*
 * Joins a real-time stage through a native handle and mirrors the native engine's events into
 * Java-side participant and stream state, which it then passes on to registered renderers. Native
 * code invokes the private on* callbacks, and each one posts its work to a handler on the main
 * looper. Participant, connection and strategy state is therefore touched from tasks on that
 * thread, and verifyOnHandler enforces this for the helpers. Public calls run inline when already
 * on the main thread and are posted otherwise, except join, which must be called there. A
 * pluggable Strategy decides publishing, subscribing and video layer choice, and
 * updateStreamsToPublish reconciles its requested streams with devices attached to a session
 * wrapper.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.ivs.broadcast.Device.Descriptor;
import com.amazonaws.ivs.broadcast.RemoteStageStream.Layer;
import com.amazonaws.ivs.broadcast.RemoteStageStream.LayerSelectedReason;
import com.amazonaws.ivs.broadcast.StageStream.Type;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class for joining and using stages.
 */
@SuppressWarnings("SameParameterValue")
public class Stage implements Releasable {
    private static final String TAG = "Stage";
    /**
     * Static handler on the main looper, shared by every Stage and used only to post the native
     * cleanup.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the native cleanup on the main thread.
     */
    private static final Runnable mainCleanRunnable = new Runnable() {
        @Override
        public void run() {
            cleanupOnMainThread();
        }
    };

    private static native void cleanupOnMainThread();

    /**
     * Last state reported to renderers. onConnectionStateChanged compares against it to drop
     * repeats, and the participant and stream callbacks ignore events unless it is CONNECTED.
     */
    private ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * Copy-on-write list lets a renderer callback add or remove renderers on the main thread while
     * this class is iterating the list, without a ConcurrentModificationException.
     */
    private final List<StageRenderer> renderers;
    private final SessionWrapper session;
    private final StageAudioManager stageAudioManager;
    /**
     * Native stage pointer passed to every *Impl call. Zero means released: join, leave and
     * debugSimulateReassignment check for it, and release sets it.
     */
    private long handle;
    private final String token;
    private Strategy strategy;
    /**
     * Keyed by participant id. It holds remote participants and, after onJoinedStage, the local
     * one. getLocalParticipant finds the local one by scanning for the isLocal flag.
     */
    private final Map<String, StageParticipant> participantsMap;
    /**
     * Async handler on the main looper, so posted callbacks are not held behind synchronization
     * barriers; its looper thread is the one verifyOnHandler and runOnHandlerIfNeeded compare
     * against.
     */
    private final Handler handler;
    /**
     * Guards release so the posted teardown is queued at most once, even when release is called
     * again, including from finalize.
     */
    private final AtomicBoolean closed;
    /**
     * Set on the first layer decision made in onStreamsAdded, so the native layer-change listener
     * hook is considered only once for the life of this Stage.
     */
    private boolean isSubscribeControlCheckDone = false;

    //  Load the native library.
    static {
        // Runs once per class load, before any native method of this class can be called.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Create a stage for the given token and strategy.
     *
     * @param context  an application {@link Context} object.
     * @param token    the token used to join the stage.
     * @param strategy the {@link Strategy} used to decide publishing and subscribing.
     */
    public Stage(Context context, String token, Strategy strategy) {
        Analytics.setup(context);

        handler = Handler.createAsync(Looper.getMainLooper());
        closed = new AtomicBoolean(false);

        stageAudioManager = StageAudioManager.getInstance(context);
        // Registers this stage with the shared audio manager; release undoes this with
        // deregisterStageObject.
        stageAudioManager.registerStageObject(Stage.this);

        StageConfiguration config = new StageConfiguration();
        // Log level is fixed at DEBUG, both for Java logging and, lowercased, for the native
        // instance created next.
        BroadcastConfiguration.LogLevel logLevel = BroadcastConfiguration.LogLevel.DEBUG;
        Logging.setLogLevel(logLevel.systemLogLevel());

        // The returned handle must exist before SessionWrapper is built, because the wrapper
        // adopts it as its own session handle.
        handle = instantiate(context, context.getPackageName(), config, logLevel.toString().toLowerCase());
        participantsMap = new HashMap<>();
        session = new SessionWrapper(context, handle);
        renderers = new CopyOnWriteArrayList<>();

        this.token = token;
        this.strategy = strategy;

        // Mixer and device callbacks are set up on the session only after it holds the native
        // handle.
        session.initMixer();
        session.initDeviceCallbacks();
    }

    //  Replaces any pending cleanup with a fresh one posted to the main thread.
    @SuppressWarnings("unused")
    private static void callCleanupOnMainThread() {
        // Removing first means at most one cleanup is pending on the main queue at any time.
        mainHandler.removeCallbacks(mainCleanRunnable);
        mainHandler.post(mainCleanRunnable);
    }

    /**
     * Add a {@link StageRenderer} object to this stage.
     *
     * @param renderer the {@link StageRenderer} to add.
     */
    public void addRenderer(final StageRenderer renderer) {
        // Replay and add happen in one main-thread task, so no posted event can fall between them;
        // the new renderer neither misses an event nor receives one twice.
        runOnHandlerIfNeeded(() -> {
            getNewRendererUpToSpeed(renderer);
            renderers.add(renderer);
        });
    }


    /**
     * Join a stage. This performs a network operation on a separate thread and is non-blocking. The
     * {@link StageRenderer#onConnectionStateChanged(Stage, Stage.ConnectionState, BroadcastException)}
     * function will be invoked when the listener has either successfully joined the stage or was unable join.
     *
     * @throws BroadcastException is invoked in the event of an erroneous join call.
     */
    public void join() throws BroadcastException {
        // Unlike leave, join does not hop threads; calling it off the main looper throws
        // ERROR_WRONG_THREAD.
        verifyOnHandler();
        if (handle == 0) {
            throw new BroadcastException(
                    TAG, ErrorType.ERROR_INVALID_STATE, -1, "Calling join after Stage is destroyed", true
            );
        }
        Logging.d("Stage: Join");
        // If joinImpl throws, the exception propagates and the audio manager is not told that a
        // join started.
        joinImpl(handle, token);
        stageAudioManager.onJoinStarted(this);
    }

    /**
     * Leave a stage if currently joined. This performs a network operation on a separate thread and is non-blocking.
     */
    public void leave() {
        runOnHandlerIfNeeded(() -> {
            // Inside the posted task there is no caller to throw to, so a leave after release is
            // reported to renderers through onError instead.
            if (handle == 0) {
                BroadcastException e = new BroadcastException(
                        TAG, ErrorType.ERROR_INVALID_STATE, -1, "Calling leave after Stage is destroyed", true
                );
                onError(e);
                return;
            }
            Logging.d("Stage: Leave");
            leaveImpl(handle);
        });
    }

    /**
     * Tell the Stage SDK to re-evaluate the Strategy. This will call the functions defined in the
     * Strategy object used during creation and execute the desired results. Uses
     * {@link Strategy#shouldPublishFromParticipant(Stage, ParticipantInfo)} to determine if the
     * publish state of the device has changed. Uses
     * {@link Strategy#shouldSubscribeToParticipant(Stage, ParticipantInfo)} to determine if the
     * subscription state of the device has changed for any participant.
     */
    public void refreshStrategy() {
        runOnHandlerIfNeeded(this::refreshStrategyInternal);
    }

    /**
     * Release a stage and all native resources associated with that stage. Once you have
     * called this, you may not use this object in any other way, including when you have left the stage.
     */
    @Override
    public void release() {
        // Only the first call wins the compare-and-set; later calls return without queuing
        // anything.
        if (closed.compareAndSet(false, true)) {

            runOnHandlerIfNeeded(() -> {
                Logging.d("Stage: release");
                stageAudioManager.deregisterStageObject(Stage.this);

                session.release();
                // Zeroed on the main thread after the session is released; from then on the
                // guarded entry points report invalid state.
                handle = 0;
            });
        }
    }

    /**
     * Remove a {@link StageRenderer} from this stage.
     *
     * @param renderer the {@link StageRenderer} to remove.
     */
    public void removeRenderer(final StageRenderer renderer) {
        runOnHandlerIfNeeded( () -> renderers.remove(renderer));
    }

    /**
     * Replace the strategy for this stage with a new one and re-evaluate it.
     *
     * @param strategy the {@link Strategy} to replace the current strategy with.
     */
    public void replaceStrategy(final Strategy strategy) {
        runOnHandlerIfNeeded(() -> {
            // Strategy swap and re-evaluation run in one task, so no queued event is handled with
            // the new strategy before it has been applied.
            this.strategy = strategy;
            refreshStrategyInternal();
        });
    }

    void debugSimulateReassignment(String participantId, String nodeId) {
        // The exception is built on the calling thread but reported through onError only if the
        // handle is already zero when the task runs.
        BroadcastException exception = new BroadcastException(
                TAG, ErrorType.ERROR_INVALID_STATE, -1, "Calling forceNode after Stage is destroyed", true
        );

        runOnHandlerIfNeeded(() -> {
            if (handle == 0) {
                onError(exception);
                return;
            }
            Logging.d("Stage: forceNode participantId=" + participantId + ",node=" + nodeId);
            debugSimulateReassignmentImpl(handle, participantId, nodeId);
        });
    }

    void audioRouteChanged(AudioRouteInfo[] info) {
        // Forwards to native on the caller's thread, with no thread hop and no handle check.
        audioRouteChangedImpl(handle, info);
    }

    void setVoiceCommunication(boolean voiceCommunication) {
        setVoiceCommunicationImpl(handle, voiceCommunication);
    }

    /**
     * getMethod also finds inherited public methods, including Strategy's default methods. The
     * result is true only when the strategy's own runtime class declares the method. For example,
     * a strategy that does not override preferredLayerForStream resolves to the interface default,
     * whose declaring class is Strategy, so the result is false. A method that cannot be found is
     * logged and also gives false.
     */
    private boolean isStrategyMethodImplemented(Strategy strategy, String methodName, Class<?>... parameterTypes) {
        try {
            Class<?> strategyClass = strategy.getClass();
            Method method = strategyClass.getMethod(methodName, parameterTypes);
            return method.getDeclaringClass().equals(strategyClass);
        } catch (NoSuchMethodException e) {
            Logging.e("Strategy doesn't implement " + methodName + e.toString());
            return false;
        }
    }

    @SuppressWarnings("unused")
    private void onConnectionStateChanged(ConnectionState state, BroadcastException error) {
        // Posting returns control to the native caller at once; all state changes happen later on
        // the main thread.
        handler.post(() -> {
            Logging.d("Stage: onConnectionStateChanged " + state.name());

            // On disconnect every participant, local included, is cleaned up and removed before
            // renderers hear of the new state, so their leave events arrive first.
            if (state == ConnectionState.DISCONNECTED) {
                unwrapAllAttachedEntities();
            }

            // A repeated state is dropped unless it carries an error, so a failure reported while
            // the state is unchanged still reaches renderers.
            if (connectionState != state || error != null) {
                connectionState = state;
                for (StageRenderer renderer : renderers) {
                    renderer.onConnectionStateChanged(Stage.this, state, error);
                }
            }
        });
    }

    private void unwrapAllAttachedEntities() {
        verifyOnHandler();
        // participantLeftCleanUp does not touch the map, so iterating and then clearing once is
        // safe.
        for (Map.Entry<String, StageParticipant> entry : participantsMap.entrySet()) {
            participantLeftCleanUp(entry.getValue());
        }
        participantsMap.clear();
    }

    @SuppressWarnings("unused")
    private void onError(BroadcastException exception) {
        // Errors are always posted, even when raised on the main thread, so renderers receive them
        // after the current task finishes.
        handler.post(() -> {
            Logging.e(exception.getDetail());
            for (StageRenderer renderer : renderers) {
                renderer.onError(exception);
            }
        });
    }

    @SuppressWarnings("unused")
    private void onParticipantJoined(ParticipantInfo participantInfo) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantJoined " + participantInfo.participantId);
            // Joins that arrive before CONNECTED are dropped, so the map only holds participants
            // seen during a connected session.
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = new StageParticipant(participantInfo);
            participantsMap.put(participantInfo.participantId, participant);
            // Without a strategy the participant is still recorded, but renderers are not told and
            // no subscribe type is chosen.
            if (strategy == null) return;

            for (StageRenderer renderer : renderers) {
                renderer.onParticipantJoined(Stage.this, participantInfo);
            }

            //  Decide subscribe state.
            if (getLocalParticipant().canSubscribe()) {
                participant.desiredSubscribeType = strategy.shouldSubscribeToParticipant(
                        Stage.this, participant.info
                );
            }
        });
    }

    @SuppressWarnings("unused")
    private void onLocalParticipantMuted(ParticipantInfo participantInfo, boolean audioMuted, boolean videoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantMuted " + participantInfo.participantId + "audioMuted=" + audioMuted + ",videoMuted=" + videoMuted);
            if (connectionState != ConnectionState.CONNECTED) return;
            // The local entry from the map is used; the passed participantInfo only appears in the
            // log line.
            StageParticipant local = getLocalParticipant();
            emitStreamMutedChangeIfNecessary(local, audioMuted, videoMuted);
        });
    }

    @SuppressWarnings("unused")
    private void onParticipantStateChanged(String participantId, PublishState publishState, boolean audioMuted, boolean videoMuted) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantStateChanged " + participantId + " to " + publishState.name() + " with {audioMuted = " + audioMuted + " videoStopped = " + videoMuted + " }");
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) return;

            // Renderers see the publish change before the mute change, and only then can
            // subscribing start.
            emitPublishStateChangeIfNecessary(participant, publishState);
            emitStreamMutedChangeIfNecessary(participant, audioMuted, videoMuted);

            //  Subscribe when required.
            updateSubscribeStateIfNecessary(participant);
        });
    }

    @SuppressWarnings("unused")
    private void onParticipantSubscribeStateChanged(String participantId, SubscribeState state) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantSubscribeStateChanged " + participantId + " to " + state.name());
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) return;

            // Stored and re-broadcast on every report, even when the state is unchanged.
            participant.subscribeState = state;
            for (StageRenderer renderer : renderers) {
                renderer.onParticipantSubscribeStateChanged(Stage.this, participant.info, participant.subscribeState);
            }
        });
    }

    @SuppressWarnings("unused")
    private void onJoinedStage(ParticipantInfo local) {
        handler.post(() -> {
            Logging.d("Stage: onJoinedStage " + local.participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            // This local entry is what getLocalParticipant later finds; it is stored even when
            // there is no strategy.
            StageParticipant localParticipant = new StageParticipant(local);
            participantsMap.put(local.participantId, localParticipant);

            if (strategy == null) return;

            for (StageRenderer renderer : renderers) {
                renderer.onParticipantJoined(Stage.this, local);
            }

            //  Decide publish state.
            if (localParticipant.canPublish() && strategy.shouldPublishFromParticipant(Stage.this, localParticipant.info)) {
                List<LocalStageStream> streamsToPublishForParticipant = strategy.stageStreamsToPublishForParticipant(Stage.this, localParticipant.info);
                if (streamsToPublishForParticipant == null) {
                    streamsToPublishForParticipant = new ArrayList<>();
                }
                updateStreamsToPublish(localParticipant, streamsToPublishForParticipant);
                Logging.d("Stage: onJoinedStage publish");
                publishImpl(handle);
            }
        });
    }

    @SuppressWarnings("unused")
    private void onParticipantLeft(final String participantId) {
        handler.post(() -> {
            Logging.d("Stage: onParticipantLeft " + participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) return;
            participantLeftCleanUp(participant);
            participantsMap.remove(participantId);
        });
    }

    @SuppressWarnings("unused")
    private void onStreamsAdded(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsAdded " + participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) return;

            for (StageStream stream : streams) {
                // New streams take on the participant's stored mute flags, so a stream arriving
                // after a mute or video stop starts muted.
                if (stream instanceof AudioStageStream && participant.audioMuted) {
                    stream.setMutedInternal(true);
                }
                if (stream instanceof ImageStageStream && participant.videoStopped) {
                    stream.setMutedInternal(true);
                }
            }

            participant.streams.addAll(Arrays.asList(streams));

            List<StageStream> streamsAddedUnmodifiable = Collections.unmodifiableList(
                    Arrays.asList(streams)
            );
            for (StageRenderer renderer : renderers) {
                renderer.onStreamsAdded(Stage.this, participant.info, streamsAddedUnmodifiable);
            }

            // With no strategy no layer is chosen.
            if (strategy == null) return;
            // Layer selection loops over all of the participant's streams, not only the new ones,
            // so image streams already present are selected again.
            for (StageStream stream : participant.streams) {
                if (stream instanceof ImageStageStream) {
                    ImageStageStream imgStream = (ImageStageStream) stream;
                    Layer layer = strategy.preferredLayerForStream(Stage.this, participant.info, imgStream);
                    // Only the first image stream this Stage ever sees decides whether the native
                    // listener hook is called. It is called when the strategy returns null or a
                    // layer with a non-empty label, and later streams never reconsider it.
                    if (!isSubscribeControlCheckDone) {
                        isSubscribeControlCheckDone = true;
                        if (layer == null || !layer.label.isEmpty()) {
                            onLayerChangeListenerAddedImpl(handle);
                        }
                    }
                    // A null layer is sent to native as an empty label.
                    selectLayerImpl(handle, participant.info.participantId, layer == null ? "" : layer.label);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onStreamsRemoved(String participantId, StageStream[] streams) {
        handler.post(() -> {
            Logging.d("Stage: onStreamsRemoved " + participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null) return;

            List<StageStream> streamsRemovedList = Arrays.asList(streams);
            // removeAll matches by equals. removeStreams then zeroes each removed stream's handle
            // and notifies renderers.
            participant.streams.removeAll(streamsRemovedList);
            removeStreams(participant.info, streamsRemovedList);
        });
    }

    @SuppressWarnings("unused")
    private void onStreamAdaptionChanged(String participantId, boolean enabled) {
        handler.post(() -> {
            Logging.d("Stage: onStreamAdaptionChanged " + participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            // Adaption changes are ignored for the local participant.
            if (participant == null || participant.info.isLocal) return;

            for (StageStream stream : participant.streams) {
                if (stream instanceof ImageStageStream) {
                    ImageStageStream imgStream = (ImageStageStream) stream;
                    for (StageRenderer renderer : renderers) {
                        // Renderers are told before the stream records the change, so during the
                        // callback the stream still shows its previous adaption state.
                        renderer.onStreamAdaptionChanged(Stage.this, participant.info, imgStream, enabled);
                    }
                    imgStream.changeAdaption(enabled);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onStreamLayersChanged(String participantId, Layer[] layers) {
        handler.post(() -> {
            Logging.d("Stage: onStreamLayersChanged " + participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null || participant.info.isLocal) return;

            for (StageStream stream : participant.streams) {
                if (stream instanceof ImageStageStream) {
                    ImageStageStream imgStream = (ImageStageStream) stream;

                    // The wrapper blocks writes through the Arrays.asList view, so renderers and
                    // the stream cannot change the layer array.
                    List<Layer> layersUnmodifiable = Collections.unmodifiableList(Arrays.asList(layers));

                    for (StageRenderer renderer : renderers) {
                        renderer.onStreamLayersChanged(Stage.this, participant.info, imgStream, layersUnmodifiable);
                    }
                    imgStream.changeLayers(layersUnmodifiable);

                    // continue rather than return, so any further image streams still get updated.
                    if (strategy == null) continue;
                    Layer layer = strategy.preferredLayerForStream(Stage.this, participant.info, imgStream);
                    // After the layer list changes, the strategy picks again from the new layers;
                    // null becomes an empty label.
                    selectLayerImpl(handle, participant.info.participantId, layer == null ? "" : layer.label);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onStreamLayerSelected(String participantId, Layer layer, LayerSelectedReason reason) {
        handler.post(() -> {
            Logging.d("Stage: onStreamLayerSelected " + participantId);
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant participant = participantsMap.get(participantId);
            if (participant == null || participant.info.isLocal) return;

            for (StageStream stream : participant.streams) {
                if (stream instanceof ImageStageStream) {
                    ImageStageStream imgStream = (ImageStageStream) stream;
                    for (StageRenderer renderer : renderers) {
                        renderer.onStreamLayerSelected(Stage.this, participant.info, imgStream, layer, reason);
                    }
                    imgStream.selectLayer(layer, reason);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onPublishStateChanged(PublishState state) {
        handler.post(() -> {
            Logging.d("Stage: onPublishStateChanged " + state.name());
            if (connectionState != ConnectionState.CONNECTED) return;
            StageParticipant localParticipant = getLocalParticipant();
            if (state == PublishState.PUBLISHED) {
                // On PUBLISHED each local image and audio stream has its configuration set again
                // to its own current value, and this happens before the publish state is emitted.
                for (StageStream stream : localParticipant.streams) {
                    if (stream instanceof ImageLocalStageStream) {
                        ImageLocalStageStream imgStream = (ImageLocalStageStream) stream;
                        imgStream.setVideoConfiguration(imgStream.getVideoConfiguration());
                    } else if (stream instanceof AudioLocalStageStream) {
                        AudioLocalStageStream audioStream = (AudioLocalStageStream) stream;
                        audioStream.setAudioConfiguration(audioStream.getAudioConfiguration());
                    }
                }
            }

            emitPublishStateChangeIfNecessary(localParticipant, state);
        });
    }

    @SuppressWarnings("unused")
    private void onLocalAudioStats(String participantId, LocalAudioStats stats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalAudioStats " + participantId);
            // Stats callbacks skip the connection check; they are routed only by whether the
            // participant is local and by stream type.
            StageParticipant p = participantsMap.get(participantId);
            if (p == null || !p.info.isLocal) return;
            for (StageStream stream : p.streams) {
                if (stream.getStreamType() == Type.AUDIO) {
                    stream.processLocalAudioStats(stats);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onRemoteAudioStats(String participantId, RemoteAudioStats stats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteAudioStats " + participantId);
            StageParticipant p = participantsMap.get(participantId);
            if (p == null || p.info.isLocal) return;
            for (StageStream stream : p.streams) {
                if (stream.getStreamType() == Type.AUDIO) {
                    stream.processRemoteAudioStats(stats);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onRemoteVideoStats(String participantId, RemoteVideoStats stats) {
        handler.post(() -> {
            Logging.d("Stage: onRemoteVideoStats " + participantId);
            StageParticipant p = participantsMap.get(participantId);
            if (p == null || p.info.isLocal) return;
            for (StageStream stream : p.streams) {
                if (stream.getStreamType() == Type.VIDEO) {
                    stream.processRemoteVideoStats(stats);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onLocalVideoStats(String participantId, LocalVideoStats[] stats) {
        handler.post(() -> {
            Logging.d("Stage: onLocalVideoStats " + participantId);
            StageParticipant p = participantsMap.get(participantId);
            if (p == null || !p.info.isLocal) return;
            for (StageStream stream : p.streams) {
                if (stream.getStreamType() == Type.VIDEO) {
                    // Local video stats arrive as an array, and every local video stream receives
                    // the same list view of it.
                    stream.processLocalVideoStats(Arrays.asList(stats));
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onRTCStats(String participantId, boolean audio, Map<String, Map<String, String>> stats) {
        handler.post(() -> {
            Logging.d("Stage: onRTCStats " + participantId);
            StageParticipant p = participantsMap.get(participantId);
            if (p == null) return;
            for (StageStream stream : p.streams) {
                // The audio flag selects audio streams when true and video streams when false, for
                // local and remote participants alike.
                if ((stream.getStreamType() == Type.AUDIO && audio) || (stream.getStreamType() == Type.VIDEO && !audio)) {
                    stream.processRTCStats(stats);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private void onAnalyticsEvent(String eventName, String eventJson) {
        handler.post(() -> {
            Logging.d("Stage: onAnalyticsEvent " + eventName + " " + eventJson);
            for (StageRenderer renderer : renderers) {
                // Only renderers implementing AnalyticsStageRenderer receive analytics events; the
                // others are skipped.
                if (renderer instanceof AnalyticsStageRenderer) {
                    ((AnalyticsStageRenderer) renderer).onAnalyticsEvent(eventName, eventJson);
                }
            }
        });
    }

    private void removeStreams(ParticipantInfo participantInfo, List<StageStream> streamsRemoved) {
        for (StageStream stream : streamsRemoved) {
            // Handles are zeroed before notification, so renderers receive streams that are
            // already detached from the native stage.
            stream.setHandle(0);
        }
        // The wrapper is a view of the caller's list. When participantLeftCleanUp passes
        // participant.streams and then clears it, a renderer that kept the list will later see it
        // empty.
        List<StageStream> streamsRemovedUnmodifiable = Collections.unmodifiableList(streamsRemoved);
        for (StageRenderer renderer : renderers) {
            renderer.onStreamsRemoved(Stage.this, participantInfo, streamsRemovedUnmodifiable);
        }
    }

    private void emitPublishStateChangeIfNecessary(StageParticipant participant, PublishState state) {
        verifyOnHandler();
        // The first report always goes out, even when it matches the stored starting state; after
        // that, only real changes are emitted.
        if (participant.publishState == state && participant.hasReportedPublishStateAtLeastOnce) return;

        participant.publishState = state;
        participant.hasReportedPublishStateAtLeastOnce = true;
        for (StageRenderer renderer : renderers) {
            renderer.onParticipantPublishStateChanged(Stage.this, participant.info, participant.publishState);
        }
    }

    /**
     * Changes are detected against the participant's stored flags, not per stream. For example,
     * with stored audioMuted false and an event of audioMuted true with video unchanged, only
     * audio streams are listed; streams of the remote types also get setMutedInternal, while local
     * stream types are only listed. Renderers then receive a single onStreamsMutedChanged call.
     */
    private void emitStreamMutedChangeIfNecessary(StageParticipant participant, boolean audioMuted, boolean videoMuted) {
        verifyOnHandler();
        List<StageStream> toEmit = new ArrayList<>();
        for (StageStream stream : participant.streams) {
            if (stream instanceof AudioStageStream && participant.audioMuted != audioMuted) {
                stream.setMutedInternal(audioMuted);
                toEmit.add(stream);
            }
            if (stream instanceof AudioLocalStageStream && participant.audioMuted != audioMuted) {
                toEmit.add(stream);
            }

            if (stream instanceof ImageStageStream && participant.videoStopped != videoMuted) {
                stream.setMutedInternal(videoMuted);
                toEmit.add(stream);
            }
            if (stream instanceof ImageLocalStageStream && participant.videoStopped != videoMuted) {
                toEmit.add(stream);
            }
        }

        // The flags are stored even when the participant has no streams, so streams added later
        // pick them up in onStreamsAdded.
        participant.audioMuted = audioMuted;
        participant.videoStopped = videoMuted;

        if (toEmit.isEmpty()) return;
        List<StageStream> toEmitUnmodifiable = Collections.unmodifiableList(toEmit);
        for (StageRenderer renderer : renderers) {
            renderer.onStreamsMutedChanged(Stage.this, participant.info, toEmitUnmodifiable);
        }
    }

    /**
     * Linear scan of the map. It throws IllegalStateException when no local entry exists, for
     * example before onJoinedStage or after a disconnect has cleared the map.
     */
    private StageParticipant getLocalParticipant() {
        verifyOnHandler();
        for (Map.Entry<String, StageParticipant> entry : participantsMap.entrySet()) {
            StageParticipant participant = entry.getValue();
            if (participant.info.isLocal) return participant;
        }

        throw new IllegalStateException("No local participant found");
    }

    /**
     * Does nothing unless the local participant can subscribe, this participant is PUBLISHED and a
     * strategy exists. NONE unsubscribes. AUDIO_ONLY subscribes and then pauses video. AUDIO_VIDEO
     * subscribes, resumes video and selects a layer for each image stream. subscribeImpl is called
     * on every pass, and its result is ignored.
     */
    private void updateSubscribeStateIfNecessary(StageParticipant participant) {
        verifyOnHandler();
        if (!getLocalParticipant().canSubscribe()) return;

        if (participant.publishState != PublishState.PUBLISHED) return;

        if (strategy == null) return;

        SubscribeType currentSubscribeType = participant.desiredSubscribeType;
        if (currentSubscribeType != SubscribeType.NONE) {
            // The strategy's configuration is set before subscribeImpl, so the subscription starts
            // with it.
            setSubscribeConfigurationImpl(handle, participant.info.participantId, strategy.subscribeConfigrationForParticipant(Stage.this, participant.info));

            Logging.d("Stage: updateSubscribeStateIfNecessary - subscribing to " + participant.info.participantId);
            subscribeImpl(handle, participant.info.participantId);

            if (currentSubscribeType == SubscribeType.AUDIO_ONLY) {
                //  Pause video for audio-only subscriptions.
                Logging.d("Stage: updateSubscribeStateIfNecessary - pausing " + participant.info.participantId);
                pauseVideoImpl(handle, participant.info.participantId);
            } else if (currentSubscribeType == SubscribeType.AUDIO_VIDEO) {
                //  Unpause in case it was previously paused.
                Logging.d("Stage: updateSubscribeStateIfNecessary - unpausing " + participant.info.participantId);
                resumeVideoImpl(handle, participant.info.participantId);

                for (StageStream stream : participant.streams) {
                    if (stream instanceof ImageStageStream) {
                        ImageStageStream imgStream = (ImageStageStream) stream;
                        Layer layer = strategy.preferredLayerForStream(Stage.this, participant.info, imgStream);
                        selectLayerImpl(handle, participant.info.participantId, layer == null ? "" : layer.label);
                    }
                }
            }
        } else if (currentSubscribeType == SubscribeType.NONE) {
            Logging.d("Stage: updateSubscribeStateIfNecessary - unsubscribing from " + participant.info.participantId);
            unsubscribeImpl(handle, participant.info.participantId);
        }
    }

    @SuppressWarnings("unused")
    private static class SessionWrapper extends Session {
        public SessionWrapper(Context context, long nativeStageHandle) {
            super(context, null);
            handle = nativeStageHandle;
        }

        @Override
        public void attachDevice(Device device) {
            super.attachDevice(device);
            // Registration is done for every attached device, whatever its type, and only after
            // the base attach returns without throwing.
            StageAudioManager.getInstance(context).registerPublishAudioDevice(device.getDescriptor());
        }

        @Override
        public void detachDevice(Device device) {
            super.detachDevice(device);
            StageAudioManager.getInstance(context).deregisterPublishAudioStream(device.getDescriptor());
        }

        @Override
        public void exchangeDevices(Device oldDevice, Device.Descriptor newDescriptor, TypedLambda<Device> callback) {
            super.exchangeDevices(oldDevice, newDescriptor, callback);
            StageAudioManager instance = StageAudioManager.getInstance(context);

            // The new device is registered before the old one is deregistered.
            instance.registerPublishAudioDevice(newDescriptor);
            instance.deregisterPublishAudioStream(oldDevice.getDescriptor());
        }

        @Override
        native void releaseImpl(long sessionHandle);
    }

    /**
     * Checks that the requested list has at most one audio and one image stream. Each requested
     * stream is then matched by device type against the current streams. Same URN keeps the
     * stream, a different URN exchanges the device, and no match queues an attach. Unmatched
     * current streams are detached. Renderers hear removals before additions, then the
     * participant's list is replaced and native is told whether audio or video is present.
     */
    private void updateStreamsToPublish(StageParticipant participantWithStreams, List<LocalStageStream> latestStreamList) {
        verifyOnHandler();
        int audioCount = 0;
        int videoCount = 0;

        for (LocalStageStream stream : latestStreamList) {
            if (stream instanceof AudioLocalStageStream) {
                audioCount++;
            } else if (stream instanceof ImageLocalStageStream) {
                videoCount++;
            }

            // The check runs inside the loop and throws before any state is changed. For example,
            // [audio, audio] reaches audioCount 2 on the second element and throws.
            if (audioCount > 1 || videoCount > 1) {
                throw new BroadcastException("StrategyArbiter", ErrorType.ERROR, 0, "more than one audio stream or video stream", false);
            }
        }

        // Working copy of the current streams: matched entries are taken out, and whatever remains
        // after the loop is detached.
        List<StageStream> newStreams = new ArrayList<>(participantWithStreams.streams);
        List<LocalStageStream> finalList = new ArrayList<>();

        List<LocalStageStream> toAdd = new ArrayList<>();

        for (LocalStageStream stream : latestStreamList) {
            // Each requested stream is bound to the native handle and has its mute state and
            // configurations set again from its own values before matching.
            stream.setHandle(handle);
            stream.setMuted(stream.getMuted());
            stream.setVideoConfiguration(stream.getVideoConfiguration());
            stream.setAudioConfiguration(stream.getAudioConfiguration());

            Descriptor.DeviceType descriptorType = stream.getDevice().getDescriptor().type;
            boolean found = false;

            //  Find the currently published stream of the same device type, if any.
            StageStream existingStream = null;
            // Takes the first current stream whose device type equals the requested one and
            // removes it from newStreams so it is not detached. found is true only if the device
            // URN matches too.
            Iterator<StageStream> iterator = newStreams.iterator();
            while (iterator.hasNext()) {
                StageStream candidate = iterator.next();
                Descriptor existingDescriptor = candidate.getDevice().getDescriptor();
                if (existingDescriptor.type == descriptorType) {
                    existingStream = candidate;
                    found = existingDescriptor.urn.equals(stream.getDevice().getDescriptor().urn);
                    iterator.remove();
                    break;
                }
            }

            boolean shouldAddOldStream = false;

            // A different device of the same type is exchanged in place. On
            // ERROR_INVALID_PARAMETER the new stream is queued for a normal attach, and the old
            // one is put back into newStreams so it is detached below. Any other error goes to
            // onError, and the requested stream is left out of finalList.
            if (!found && existingStream != null) {
                Logging.d("Stage: updateStreamsToPublish - exchanging " + existingStream.getDevice().getDescriptor().friendlyName + " for " + stream.getDevice().getDescriptor().friendlyName);
                try {
                    session.exchangeDevices(existingStream.getDevice(), stream.getDevice().getDescriptor(), null);
                    finalList.add(stream);
                } catch (BroadcastException exception) {
                    if (exception.getError() != ErrorType.ERROR_INVALID_PARAMETER) {
                        onError(exception);
                    } else {
                        shouldAddOldStream = true;
                        toAdd.add(stream);
                    }
                }
            } else if (found) {
                finalList.add(stream);
            } else {
                toAdd.add(stream);
            }

            // Participant info is set on every requested stream, whichever branch ran, including
            // ones that failed.
            stream.setParticipantInfo(participantWithStreams.info);

            //  Add back the original stream if necessary.
            if (shouldAddOldStream && existingStream != null) {
                newStreams.add(existingStream);
            }
        }

        // Detaches streams no longer requested plus any put back after a failed exchange; their
        // handles are zeroed first.
        for (StageStream stream : newStreams) {
            stream.setHandle(0);
            Logging.d("Stage: updateStreamsToPublish - detaching " + stream.getDevice().getDescriptor().friendlyName);
            session.detachDevice(stream.getDevice());
        }

        List<StageStream> removed = new ArrayList<>();
        // Removal is decided by identity against the requested list, not finalList. A requested
        // stream that later fails to attach is not reported removed, while an old stream replaced
        // by a different stream object is.
        for (StageStream s1 : participantWithStreams.streams) {
            boolean stillPresent = false;
            for (LocalStageStream s2 : latestStreamList) {
                if (s1 == s2) {
                    stillPresent = true;
                    break;
                }
            }
            if (!stillPresent) {
                removed.add(s1);
            }
        }

        if (!removed.isEmpty()) {
            List<StageStream> finalRemoved = Collections.unmodifiableList(removed);
            for (StageRenderer renderer : renderers) {
                renderer.onStreamsRemoved(Stage.this, participantWithStreams.info, finalRemoved);
            }
        }

        // Each queued device is attached and bound to the mixer slot "default". On failure the
        // error goes to onError and the stream is left out of finalList.
        for (LocalStageStream stream : toAdd) {
            Logging.d("Stage: updateStreamsToPublish - attaching " + stream.getDevice().getDescriptor().friendlyName);
            try {
                session.attachDevice(stream.getDevice());
                session.mixer.bind(stream.getDevice(), "default");
                finalList.add(stream);
            } catch (BroadcastException e) {
                onError(e);
            }
        }

        //  Now emit new streams added (if necessary)
        List<StageStream> newAddedStreams = new ArrayList<>();
        // Added streams are those in finalList that are not the same object as any previous
        // stream.
        for (StageStream s1 : finalList) {
            boolean alreadyContained = false;
            for (StageStream s2 : participantWithStreams.streams) {
                if (s1 == s2) {
                    alreadyContained = true;
                    break;
                }
            }
            if (!alreadyContained) {
                newAddedStreams.add(s1);
            }
        }

        if (!newAddedStreams.isEmpty()) {
            List<StageStream> newAddedUnmodifiable = Collections.unmodifiableList(newAddedStreams);
            for (StageRenderer renderer : renderers) {
                renderer.onStreamsAdded(Stage.this, participantWithStreams.info, newAddedUnmodifiable);
            }
        }

        // The list is replaced in place. hasAudio and hasVideo come from the requested counts, not
        // from finalList.
        participantWithStreams.streams.clear();
        participantWithStreams.streams.addAll(finalList);
        onSourceMediaChangedImpl(handle, audioCount > 0, videoCount > 0);
    }

    /**
     * For each remote participant the desired subscribe type is recomputed and applied. For the
     * local participant it publishes or unpublishes, then reconciles streams. Here publishImpl
     * runs before streams are reconciled, unlike onJoinedStage. Before join the map is empty, so
     * nothing happens.
     */
    private void refreshStrategyInternal() {
        verifyOnHandler();
        Logging.d("Stage: refreshStrategy");
        if (strategy == null) return;
        for (Map.Entry<String, StageParticipant> entry : participantsMap.entrySet()) {
            StageParticipant p = entry.getValue();

            // getLocalParticipant is consulted for every entry and throws if the map has entries
            // but no local one.
            if (getLocalParticipant().canSubscribe() && !p.info.isLocal) {
                p.desiredSubscribeType = strategy.shouldSubscribeToParticipant(Stage.this, p.info);
                updateSubscribeStateIfNecessary(p);
            }

            if (getLocalParticipant().canPublish() && p.info.isLocal) {
                if (strategy.shouldPublishFromParticipant(Stage.this, p.info)) {
                    Logging.d("Stage: refreshStrategy - publish");
                    publishImpl(handle);
                } else {
                    Logging.d("Stage: refreshStrategy - unpublish");
                    unpublishImpl(handle);
                }
                List<LocalStageStream> latestStreamList = strategy.stageStreamsToPublishForParticipant(Stage.this, p.info);
                if (latestStreamList == null) {
                    latestStreamList = new ArrayList<>();
                }
                updateStreamsToPublish(p, latestStreamList);
            }
        }
    }

    private void getNewRendererUpToSpeed(StageRenderer renderer) {
        // While disconnected nothing is replayed. Otherwise the order is connection state, then
        // for each participant: join, publish state, subscribe state (remote only) and current
        // streams.
        if (connectionState == ConnectionState.DISCONNECTED) return;
        renderer.onConnectionStateChanged(this, connectionState, null);
        for (Map.Entry<String, StageParticipant> entry : participantsMap.entrySet()) {
            StageParticipant participant = entry.getValue();
            renderer.onParticipantJoined(Stage.this, participant.info);
            renderer.onParticipantPublishStateChanged(Stage.this, participant.info, participant.publishState);
            if (!participant.info.isLocal) {
                renderer.onParticipantSubscribeStateChanged(Stage.this, participant.info, participant.subscribeState);
            }
            if (!participant.streams.isEmpty()) {
                // participant.streams itself is passed, not an unmodifiable copy.
                renderer.onStreamsAdded(Stage.this, participant.info, participant.streams);
            }
        }
    }

    private void initAudio() {
        stageAudioManager.initStageAudio(Stage.this);
    }

    /**
     * The connection state of a stage.
     */
    public enum ConnectionState {
        /**
         * DISCONNECTED clears all participants. Only CONNECTED lets participant and stream events
         * through; stats and analytics events skip this check.
         */
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * The publish state of a participant.
     */
    public enum PublishState {
        NOT_PUBLISHED,
        ATTEMPTING_PUBLISH,
        /**
         * Only PUBLISHED lets updateSubscribeStateIfNecessary subscribe to a participant. It also
         * makes onPublishStateChanged set the local streams' configurations again.
         */
        PUBLISHED
    }

    /**
     * The subscribe state of a participant.
     */
    public enum SubscribeState {
        NOT_SUBSCRIBED,
        ATTEMPTING_SUBSCRIBE,
        SUBSCRIBED
    }

    /**
     * Defines an audio only or an audio & video subscription request.
     */
    public enum SubscribeType {
        /**
         * NONE unsubscribes, AUDIO_ONLY subscribes with video paused, and AUDIO_VIDEO subscribes,
         * resumes video and selects layers.
         */
        NONE,
        AUDIO_ONLY,
        AUDIO_VIDEO
    }

    /**
     * This interface is used to inject client-specific decision making into the stage.
     * You should implement this interface and provide an instance of your implementation
     * to a {@link Stage} when creating your {@link Stage} instance.
     */
    public interface Strategy {
        /**
         * This should indicate whether or not you wish to publish.
         * If returning true, the stage SDK will begin to attempt to publish.
         * If you return false it will ensure the device is not currently publishing.
         *
         * @param stage       The stage for which this data is requested.
         * @param participant The {@link ParticipantInfo} for the local device.
         * @return whether or not you wish to publish from the device calling this function.
         */
        boolean shouldPublishFromParticipant(Stage stage, ParticipantInfo participant);

        /**
         * This function requests the desired subscription type for a participant.
         *
         * @param stage       The stage for which this data is requested.
         * @param participant The {@link ParticipantInfo} for the remote participant.
         * @return which streams you would like to subscribe to for this participant
         * based off of the current attributes in the {@link ParticipantInfo}.
         */
        SubscribeType shouldSubscribeToParticipant(Stage stage, ParticipantInfo participant);

        /**
         * This function requests the desired streams which you would like to publish.
         *
         * @param stage       The stage for which this data is requested.
         * @param participant The {@link ParticipantInfo} for the local device.
         * @return a list of {@link StageStream} objects you would like to publish.
         */
        List<LocalStageStream> stageStreamsToPublishForParticipant(Stage stage, ParticipantInfo participant);

        /**
         * This function requests the desired subscription configuration for a participant.
         *
         * @param stage       The stage for which this data is requested.
         * @param participant The {@link ParticipantInfo} for the remote participant.
         * @return a SubscribeConfiguration which to use to subscribe to the participant.
         */
        default SubscribeConfiguration subscribeConfigrationForParticipant(Stage stage, ParticipantInfo participant) {
            // Used as the configuration set before every subscribeImpl call when the strategy does
            // not override it.
            return new SubscribeConfiguration();
        }

        /**
         * This function selects the layer to be delivered for a subscribed participant's stream.
         *
         * @param stage       The stage for which this data is requested.
         * @param participant The {@link ParticipantInfo} for the participant whose remote streams updated.
         * @param stream      The {@link RemoteStageStream} which updated.
         * @return a Layer object representing the desired layer you wish to be delivered for the provided stream.
         */
        default Layer preferredLayerForStream(Stage stage, ParticipantInfo participant, RemoteStageStream stream) {
            // The default layer comes from native. Call sites send an empty label when the result
            // is null.
            return Stage.getDefaultLayer(stage);
        }
    }

    /**
     * Static bridge that lets the interface's default method reach the private native getter.
     */
    static Layer getDefaultLayer(Stage stage) {
        return stage.getDefaultLayerImpl();
    }

    private native RemoteStageStream.Layer getDefaultLayerImpl();

    private native long instantiate(Context context, String appName, StageConfiguration stageConfig, String logLevel);

    private native void joinImpl(long stage, String token) throws BroadcastException;

    private native void leaveImpl(long stage);

    private native boolean publishImpl(long stage);

    private native void unpublishImpl(long stage);

    /**
     * The chosen layer's label is passed as this argument; an empty string is sent when no layer
     * was chosen.
     */
    private native void selectLayerImpl(long stage, String participantId, String rid);

    private native void pauseVideoImpl(long stage, String participantId);

    private native void resumeVideoImpl(long stage, String participantId);

    private native boolean subscribeImpl(long stage, String participantId);

    private native void setSubscribeConfigurationImpl(long stage, String participantId, SubscribeConfiguration configuration);

    private native void unsubscribeImpl(long stage, String participantId);

    private native void onSourceMediaChangedImpl(long handle, boolean hasAudio, boolean hasVideo);

    private native void debugSimulateReassignmentImpl(long handle, String participantId, String node);

    private native void onLayerChangeListenerAddedImpl(long handle);

    private native void audioRouteChangedImpl(long handle, AudioRouteInfo[] info);

    private native void setVoiceCommunicationImpl(long handle, boolean voiceCommunication);

    /**
     * Tears down one leaving participant. Its streams have their handles zeroed, are reported
     * removed and are dropped, and it is reported NOT_PUBLISHED when that differs from the last
     * report or none was made. Subscribe state is reset and onParticipantLeft is sent. Callers
     * remove the participant from the map afterwards.
     */
    private void participantLeftCleanUp(StageParticipant participant) {
        if (!participant.streams.isEmpty()) {
            // Devices are detached only when the participant's own canPublish is true; otherwise
            // its streams are just unregistered below.
            if (participant.canPublish()) {
                //  Detach any devices that were attached for publishing.
                for (StageStream stream : participant.streams) {
                    session.detachDevice(stream.getDevice());
                }
            }

            removeStreams(participant.info, participant.streams);
            participant.streams.clear();
        }

        // Emitted only if the participant was not already reported NOT_PUBLISHED.
        emitPublishStateChangeIfNecessary(participant, PublishState.NOT_PUBLISHED);

        // Subscribe state is reset once, and every renderer is told about the change before its
        // onParticipantLeft.
        boolean subscribeStateReset = participant.subscribeState != SubscribeState.NOT_SUBSCRIBED;
        participant.subscribeState = SubscribeState.NOT_SUBSCRIBED;
        for (StageRenderer renderer : renderers) {
            if (subscribeStateReset) {
                renderer.onParticipantSubscribeStateChanged(Stage.this, participant.info, participant.subscribeState);
            }
            renderer.onParticipantLeft(Stage.this, participant.info);
        }
    }

    private void runOnHandlerIfNeeded(Runnable runnable) {
        // Running inline on the main looper means effects are visible before the call returns;
        // from other threads the work is queued and happens later.
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    private void verifyOnHandler() {
        // Thrown rather than posted, so internal helpers fail at once if reached from the wrong
        // thread.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new BroadcastException("Stage", ErrorType.ERROR_WRONG_THREAD, 0, "API called from a thread other than the required Handler", true);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // The handle is zeroed only inside the posted release task, so a release that is
            // queued but has not yet run still counts as nonzero here; the closed flag then makes
            // this call a no-op.
            if (handle != 0) {
                Logging.e("Stage not released, releasing from finalizer");
                // From the finalizer thread this posts the teardown, and the posted lambda
                // captures this Stage until it runs on the main thread.
                release();
            }
        } finally {
            super.finalize();
        }
    }
}
