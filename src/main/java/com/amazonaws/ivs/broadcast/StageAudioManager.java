package com.amazonaws.ivs.broadcast;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An object that allows audio settings to be changed for stage use cases.
 * <p>
 * It manages the Android audio mode, the speaker routing and the native echo cancellation and
 * noise suppression effects, and allows changing the source/content type/usage of the audio
 * for cases such as video chat or studio.
 * <p>
 * The configuration can only be changed while no {@link Stage} or {@link DeviceDiscovery}
 * instance is active and unreleased.
 */
public class StageAudioManager {
    /**
     * Delay between a setMode request and the run of mDelayedRestartStream; because setMode
     * removes any pending run before posting, several mode changes in quick succession produce a
     * single run 2000 ms after the last one.
     */
    private static final int RESTART_STREAM_DELAY_MS = 2000;

    /**
     * Guards only the lazy creation in getInstance; once gInstance is assigned it is never
     * replaced or cleared.
     */
    private static final Object gInstanceLock = new Object();
    private static StageAudioManager gInstance = null;

    static {
        // Runs once at class initialization, before any instance exists, so it precedes the
        // constructor's setPreset call, which reaches the native setParametersImpl.
        Platform.loadBroadcastLibrary();
    }

    /**
     * Guards the effect objects, the two enable flags, the session id and the init flags when
     * registration, last deregistration and the native-triggered session init touch them.
     */
    private final Object mEffectsLock = new Object();

    /**
     * Used only below API S; records whether this class turned the speakerphone on, so it turns it
     * off again only in that case.
     */
    private boolean mSetSpeakerDevice;
    /**
     * Both effects are created on mEffectsSessionId by initAudioSessionImpl, stay null until then,
     * and are released and nulled when the last registered object deregisters.
     */
    private AudioEffect mEffectNativeAEC;
    private AudioEffect mEffectNativeNS;
    private Source mSource;
    private ContentType mContentType;
    private Usage mUsage;
    /**
     * Zero means no effects were chosen for the current registration period; initAudioSessionImpl
     * creates effects only when this is greater than zero.
     */
    private int mEffectsSessionId;
    /**
     * Set before the system callbacks are registered and cleared before they are removed; the
     * device callbacks return early while it is false.
     */
    private boolean mCallbacksRegistered;
    /**
     * Changed by the device add and remove callbacks only while usage is not VOICE_COMMUNICATION;
     * the publish-mic methods use a count above zero to decide that a default mic should move to
     * communication mode.
     */
    private int mBluetoothMicrophoneCount = 0;

    /**
     * Enumerates the "source" of the audio stream.
     */
    public enum Source {
        /** Generic audio source */
        GENERIC(0),

        /** Microphone audio source tuned for voice recognition. */
        VOICE_RECOGNITION(1),

        /** Microphone audio source tuned for voice communications such as VoIP. */
        VOICE_COMMUNICATION(2),

        /** Microphone audio source tuned for voice performance (singing). */
        VOICE_PERFORMANCE(3),

        /** Microphone audio source with minimum processing. */
        UNPROCESSED(4);

        /**
         * Integer codes handed to the native setParametersImpl through setParameters; changing a
         * number changes what the native side receives.
         */
        final int value;
        Source(int value) { this.value = value; }
    }

    /**
     * Enumerates the "context" of the content that's played on the audio stream.
     */
    public enum ContentType {
        /** Movie or video content. */
        MOVIE(0),

        /** Music content. */
        MUSIC(1),

        /** Speech content. */
        SPEECH(2);

        final int value;
        ContentType(int value) { this.value = value; }
    }

    /**
     * Enumerates the situation on which the audio stream will be used.
     */
    public enum Usage {
        /** Usage for game audio. */
        GAME(0),

        /** Usage for media (music or video). */
        MEDIA(1),

        /** Usage for VoIP or video chats. */
        VOICE_COMMUNICATION(2);

        final int value;
        Usage(int value) { this.value = value; }
    }

    /**
     * Enumerates the "use case" of the app to preset the Android audio settings.
     * <p>
     * These are recommended settings for different use cases.
     *
     */
    public enum UseCasePreset {
        /** Use case for studio audio such as singing or music. */
        STUDIO(Source.VOICE_PERFORMANCE, ContentType.MUSIC, Usage.MEDIA),

        /** Use case for subscribe-only sessions. */
        SUBSCRIBE_ONLY(Source.GENERIC, ContentType.MUSIC, Usage.MEDIA),

        /**
         * Use case for video chats.
         * <p>Uses voice communication for both microphone input and playback.</p>
         */
        VIDEO_CHAT(Source.VOICE_COMMUNICATION, ContentType.SPEECH, Usage.VOICE_COMMUNICATION);

        /**
         * Copied into mSource, mContentType and mUsage by setPreset; for example VIDEO_CHAT yields
         * VOICE_COMMUNICATION, SPEECH and VOICE_COMMUNICATION.
         */
        final Source source;
        final ContentType contentType;
        final Usage usage;

        UseCasePreset(Source source, ContentType contentType, Usage usage) {
            this.source = source;
            this.contentType = contentType;
            this.usage = usage;
        }
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    /**
     * Maps device id to device type; applyAutoSpeakerphone rebuilds it from scratch each time, and
     * the device callbacks compare against it so routing is re-applied only for devices that
     * change what is known.
     */
    private final SparseIntArray knownDevices = new SparseIntArray();
    private final AudioDeviceCallback mDeviceCallback;
    private final AudioManager.AudioRecordingCallback mRecordingCallback;
    private final AudioManager.AudioPlaybackCallback mPlaybackCallback;
    private final AudioManager.OnModeChangedListener mModeListener;
    private final AudioManager.OnCommunicationDeviceChangedListener mCommunicationDeviceListener;
    private final Handler mMainHandler;

    /**
     * Weak references, so registered objects that become unreachable drop out; cleared entries are
     * pruned when registering, deregistering or checking for live objects, and every access holds
     * mRegisterLock.
     */
    private final List<WeakReference<Object>> mRegisteredStageObjects;
    /**
     * Keyed by descriptor urn; holds only microphones that are Bluetooth or the default mic, added
     * by registerPublishAudioDevice and removed by deregisterPublishAudioStream.
     */
    private final Map<String, Device.Descriptor> mRegisteredPublishAudioStreams;

    private final Object mRegisterLock;

    /**
     * Effect implementations whose uuid appears in these lists are reported as unavailable by
     * isEffectTypeAvailable, so the native effect is not enabled for them.
     */
    private static final UUID[] DENY_LIST_SW_AEC = {
            UUID.fromString("bb392ec0-8d4d-11e0-a896-0002a5d5c51b"),
            UUID.fromString("62678340-e92c-11e2-91e2-0800200c9a66"),
            UUID.fromString("9f35ed76-0b66-4330-8f79-e39ca266dc7c"),
            UUID.fromString("a4a00091-9087-426b-9d60-af3a70f6a20a")};
    private static final UUID[] DENY_LIST_SW_NS = {
            UUID.fromString("c06c8400-8e06-11e0-9cb6-0002a5d5c51b"),
            UUID.fromString("be5c4bf4-e77e-4b3e-9810-b7416ee95ad3"),
            UUID.fromString("300abe9f-dfc5-4340-9c4b-79ef1be4e651")
    };
    /**
     * Result of AudioEffect.queryEffects, filled on first use by getAvailableEffects and kept for
     * the life of the singleton.
     */
    private AudioEffect.Descriptor[] mCachedAudioEffects;

    private boolean mEnableNativeAEC;
    private boolean mEnableNativeNS;

    /**
     * True once initAudioSessionImpl has run for the current registration period; reset on the
     * first registration and on the last deregistration so effects are set up again.
     */
    private final AtomicBoolean mInitSessionDone;

    /**
     * True once callbacks are registered and routing applied; reset on the last deregistration so
     * the next initStageAudio repeats the work.
     */
    private final AtomicBoolean mInitAudioDone;

    private final Runnable mDelayedRestartStream;

    /**
     * Last mode requested through setMode or onJoinStarted; setMode compares against it to skip
     * repeat requests, and the delayed restart derives its voice-communication flag from it.
     */
    private int mCurrentRequestedAudioMode = AudioManager.MODE_NORMAL;
    private boolean mIsAudioModeManagementEnabled = true;
    /**
     * Used only on API S and above: id of the built-in speaker this class set as communication
     * device, or 0 when it has set none.
     */
    private int mCurrentSpeakerDeviceId;
    private final Bluetooth.BluetoothScoConnectedCallback mBluetoothScoCallback;

    /**
     * Only getInstance calls this, with an application context; it builds every callback up front,
     * so registerCallbacks and deregisterCallbacks only attach and detach them.
     */
    private StageAudioManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        Analytics.setup(mContext);

        final int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        mDeviceCallback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                super.onAudioDevicesAdded(addedDevices);

                onAudioDevicesAddedImpl(addedDevices);
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                super.onAudioDevicesRemoved(removedDevices);

                onAudioDevicesRemovedImpl(removedDevices);
            }
        };

        mRecordingCallback = new AudioManager.AudioRecordingCallback() {
            @Override
            public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
                super.onRecordingConfigChanged(configs);

                // One entry per recording configuration that reports a device; configurations
                // without a device are only logged.
                ArrayList<AudioRouteInfo> newInputAudioRouteInfo = new ArrayList<>();
                for (AudioRecordingConfiguration config : configs) {
                    AudioDeviceInfo dev = config.getAudioDevice();
                    String devString;
                    if (dev != null) {
                        devString = ", device =" + dev.getProductName() + " with type=" + dev.getType()
                                ;
                        newInputAudioRouteInfo.add(new AudioRouteInfo()
                                .withDirection(AudioRouteInfo.Direction.INPUT)
                                .withDeviceId(dev.getId())
                                .withPosition(dev.getType())
                                .withSource(config.getClientAudioSource())
                        );
                    } else {
                        devString = ", device null";
                    }
                    Logging.i("StageAudioManager: onRecordingConfigChanged " + devString);
                }

                // Compared with ArrayList.equals, element by element in order, so the same routes
                // reported in another order count as a change; an empty list is never sent and
                // leaves the last sent value in place.
                if (!newInputAudioRouteInfo.isEmpty() && !lastSentInputAudioRouteInfo.equals(newInputAudioRouteInfo)) {
                    notifyStageObjsAudioRouteChanged(newInputAudioRouteInfo.toArray(new AudioRouteInfo[0]));
                    lastSentInputAudioRouteInfo = newInputAudioRouteInfo;
                }
            }
        };

        mPlaybackCallback = new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                super.onPlaybackConfigChanged(configs);

                // One entry per active playback; device id and position are filled only from API
                // S, so older versions report direction, content type and usage alone.
                ArrayList<AudioRouteInfo> newOutputAudioRouteInfo = new ArrayList<>();
                for (AudioPlaybackConfiguration config : configs) {
                    AudioRouteInfo outputAudioRouteInfo = new AudioRouteInfo().withDirection(AudioRouteInfo.Direction.OUTPUT);
                    String s;
                    AudioAttributes audioAttributes = config.getAudioAttributes();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AudioDeviceInfo adi = config.getAudioDeviceInfo();
                        String devString;
                        if (adi != null) {
                            outputAudioRouteInfo.withDeviceId(adi.getId()).withPosition(adi.getType());
                            devString = ", device= " + adi.getProductName() + ", type=" + adi.getType();
                        } else {
                            devString = ", device null";
                        }
                        s = "StageAudioManager: onPlaybackConfigChanged " + audioAttributes.toString() + devString;
                    } else {
                        s = "StageAudioManager: onPlaybackConfigChanged " + audioAttributes.toString();
                    }
                    Logging.i(s);
                    outputAudioRouteInfo
                            .withContentType(audioAttributes.getContentType())
                            .withUsage(audioAttributes.getUsage());
                    newOutputAudioRouteInfo.add(outputAudioRouteInfo);
                }

                if (!newOutputAudioRouteInfo.isEmpty() && !lastSentOutputAudioRouteInfo.equals(newOutputAudioRouteInfo)) {
                    notifyStageObjsAudioRouteChanged(newOutputAudioRouteInfo.toArray(new AudioRouteInfo[0]));
                    lastSentOutputAudioRouteInfo = newOutputAudioRouteInfo;
                }
            }
        };

        // These listener APIs exist only from API S, so below it both fields are null and the
        // register and deregister paths skip them.
        mModeListener = currentApiVersion < android.os.Build.VERSION_CODES.S ? null : new AudioManager.OnModeChangedListener() {
            public void onModeChanged(int mode) {
                Logging.i("StageAudioManager: audio mode changed to " + mode);
            }
        };

        mCommunicationDeviceListener = currentApiVersion < android.os.Build.VERSION_CODES.S ? null : new AudioManager.OnCommunicationDeviceChangedListener() {
            public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                Logging.i("StageAudioManager: communication device changed to " + (device == null ? " device null " : " device " + device.getProductName() + "with type=" + device.getType()));
            }
        };

        mDelayedRestartStream = new Runnable() {
            @Override
            public void run() {
                Logging.i("StageAudioManager: restart stream after 2 seconds");
                // The flag is derived from the mode at run time, not when the task was posted, so
                // the latest requested mode wins; for example MODE_IN_COMMUNICATION tells each
                // Stage to use voice communication.
                shouldUseVoiceCommunicationForAudioPlayback(mCurrentRequestedAudioMode == AudioManager.MODE_IN_COMMUNICATION);
            }
        };

        // Switches the audio mode when Bluetooth SCO connects or disconnects
        mBluetoothScoCallback = new Bluetooth.BluetoothScoConnectedCallback() {
            @Override
            public void onBluetoothScoConnected() {
                // With mode management off, SCO changes leave both the audio mode and the stages
                // untouched.
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
                    return;
                }

                // Compared with the last requested mode, not the system's current mode, so a mode
                // set outside this class is not detected here.
                if (mCurrentRequestedAudioMode != AudioManager.MODE_IN_COMMUNICATION) {
                    Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION since bluetooth SCO connected");

                    setMode(AudioManager.MODE_IN_COMMUNICATION);

                    // Below API S stages are told immediately here, and again by the delayed task
                    // that setMode queued, so they receive setVoiceCommunication twice.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        shouldUseVoiceCommunicationForAudioPlayback(true);
                    }
                } else {
                    Logging.i("StageAudioManager: MODE_IN_COMMUNICATION already when bluetooth SCO connected");
                }
            }

            @Override
            public void onBluetoothScoDisconnected() {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
                    return;
                }

                // Mirrors the connect case: only a change away from the recorded mode triggers
                // setMode and, below API S, an immediate stage update.
                if (mCurrentRequestedAudioMode != AudioManager.MODE_NORMAL) {
                    Logging.i("StageAudioManager: Setting MODE_NORMAL since bluetooth SCO disconnected");

                    setMode(AudioManager.MODE_NORMAL);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        shouldUseVoiceCommunicationForAudioPlayback(false);
                    }
                } else {
                    Logging.i("StageAudioManager: MODE_NORMAL already when bluetooth SCO disconnected");
                }
            }
        };

        // Looper for the device, recording and playback callbacks and for the delayed restart;
        // initStageAudio also posts its work here.
        mMainHandler = new Handler(Looper.getMainLooper());
        mRegisteredStageObjects = new ArrayList<>();
        mRegisteredPublishAudioStreams = new HashMap<>();
        mRegisterLock = new Object();

        mSetSpeakerDevice = false;
        mInitSessionDone = new AtomicBoolean(false);
        mInitAudioDone = new AtomicBoolean(false);

        // A denied permission is only logged; construction continues and later audio manager calls
        // may have no effect.
        if (context.checkPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
            Logging.e("Permission MODIFY_AUDIO_SETTINGS is not granted");
        }

        // The list of registered objects is still empty, so the check in setPreset passes and the
        // default configuration is VIDEO_CHAT, which is also sent to native code.
        setPreset(UseCasePreset.VIDEO_CHAT);
    }

    /**
     * Routes output to the built-in speaker when no Bluetooth or wired or USB headset sink is
     * present, and undoes that choice when one appears; API S and above use the communication
     * device API, older versions use setSpeakerphoneOn.
     */
    private void applyAutoSpeakerphone() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            List<AudioDeviceInfo> outputsToUse = mAudioManager.getAvailableCommunicationDevices();
            // knownDevices is refreshed even when mode management is off, so the callbacks'
            // comparisons stay current while routing is left alone.
            knownDevices.clear();
            for (AudioDeviceInfo deviceInfo : outputsToUse) {
                knownDevices.put(deviceInfo.getId(), deviceInfo.getType());
            }

            if (!mIsAudioModeManagementEnabled) {
                Logging.i("StageAudioManager: Audio mode management is disabled, not applying speaker device");
                return;
            }

            boolean hasExternalOutDevice = false;
            AudioDeviceInfo builtinSpeaker = null;
            for (AudioDeviceInfo audio : outputsToUse) {
                if (!audio.isSink()) {
                    continue;
                }

                // A Bluetooth or headphone sink marks an external output; for example a wired
                // headset sets hasExternalOutDevice and the speaker choice is undone below.
                if (isBluetoothOutput(audio.getType()) || isHeadphoneOutput(audio.getType())) {
                    hasExternalOutDevice = true;
                } else if (audio.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    builtinSpeaker = audio;
                }
            }

            if (hasExternalOutDevice) {
                // If an external devices is connected, set back to default.
                if (mCurrentSpeakerDeviceId != 0) {
                    AudioDeviceInfo commDevice = mAudioManager.getCommunicationDevice();
                    if (commDevice != null && commDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        Logging.i("StageAudioManager: Clearing speaker communication device");
                        mAudioManager.clearCommunicationDevice();
                        mCurrentSpeakerDeviceId = 0;
                    }
                }
            } else if (builtinSpeaker != null) {
                // On devices without an external outputs. Explicitly switch to the speaker.
                Logging.i("StageAudioManager: Setting speaker as communication device");
                // Skips the call when this speaker is already recorded, and records the id only on
                // success, so a failed attempt is tried again on the next apply.
                if (mCurrentSpeakerDeviceId != builtinSpeaker.getId()) {
                    if (mAudioManager.setCommunicationDevice(builtinSpeaker)) {
                        mCurrentSpeakerDeviceId = builtinSpeaker.getId();
                    } else {
                        Logging.e("StageAudioManager: Unable to enable set communication device to speaker");
                    }
                }
            }

        } else {
            AudioDeviceInfo[] outputsToUse = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            knownDevices.clear();
            for (AudioDeviceInfo deviceInfo : outputsToUse) {
                knownDevices.put(deviceInfo.getId(), deviceInfo.getType());
            }

            if (!mIsAudioModeManagementEnabled) {
                Logging.i("StageAudioManager: Audio mode management is disabled, not applying speaker device");
                return;
            }

            boolean hasExternalOutDevice = false;
            for (AudioDeviceInfo audio : outputsToUse) {
                if (!audio.isSink()) {
                    continue;
                }

                if (isBluetoothOutput(audio.getType()) || isHeadphoneOutput(audio.getType())) {
                    hasExternalOutDevice = true;
                }
            }

            if (hasExternalOutDevice) {
                // If an external devices is connected, set back to default.
                if (mSetSpeakerDevice) {
                    // Turns the speakerphone off only when this class had turned it on, leaving a
                    // speakerphone state set elsewhere unchanged.
                    mSetSpeakerDevice = false;

                    Logging.i("StageAudioManager: Setting speakerphone off");
                    mAudioManager.setSpeakerphoneOn(false);
                }
            } else {
                // On devices without an external outputs. Explicitly switch to the speaker.
                Logging.i("StageAudioManager: Setting speakerphone on");
                // No sink type check here: the speakerphone is turned on whenever no external
                // output is found, even if it is already on.
                mSetSpeakerDevice = true;
                mAudioManager.setSpeakerphoneOn(true);
            }
        }
    }

    /**
     * Returns at once when nothing is registered, so calling it twice is harmless.
     */
    private void deregisterCallbacks() {
        if (mDeviceCallback == null || !mCallbacksRegistered) {
            return;
        }

        // Cleared before unregistering, so device callbacks already queued on the main looper
        // return early instead of re-applying routing.
        mCallbacksRegistered = false;

        // Each removal catches IllegalArgumentException so one failure does not stop the remaining
        // callbacks from being removed.
        try {
            mAudioManager.unregisterAudioDeviceCallback(mDeviceCallback);
        } catch (IllegalArgumentException e) {
            Logging.w("StageAudioManager: Already unregistered audio device callback");
        }

        if (mRecordingCallback != null) {
            try {
                mAudioManager.unregisterAudioRecordingCallback(mRecordingCallback);
            } catch (IllegalArgumentException e) {
                Logging.w("StageAudioManager: Already unregistered audio recording callback");
            }
        }

        if (mPlaybackCallback != null) {
            try {
                mAudioManager.unregisterAudioPlaybackCallback(mPlaybackCallback);
            } catch (IllegalArgumentException e) {
                Logging.w("StageAudioManager: Already unregistered audio playback callback");
            }
        }

        if (mModeListener != null && mCommunicationDeviceListener != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            try {
                mAudioManager.removeOnModeChangedListener(mModeListener);
            } catch (IllegalArgumentException e) {
                Logging.w("StageAudioManager: Already removed mode changed listener");
            }

            try {
                mAudioManager.removeOnCommunicationDeviceChangedListener(mCommunicationDeviceListener);
            } catch (IllegalArgumentException e) {
                Logging.w("StageAudioManager: Already removed communication device listener");
            }

            // The Bluetooth SCO callback is deregistered inside this branch, which runs only when
            // both API S listeners exist.
            Bluetooth.deregisterBluetoothScoConnectedCallback();
        }
    }

    /**
     * Removes obj and any cleared references; when the list ends up empty it tears down the mode,
     * the effects, the init flags and the callbacks.
     */
    private void deregisterStageObjectImpl(Object obj) {
        Logging.i("StageAudioManager: deregistering: " + obj);
        synchronized (mRegisterLock) {
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                Object stageObj = iter.next().get();
                if (stageObj == null || stageObj == obj) {
                    iter.remove();
                }
            }

            // Empty also when obj was never registered and all other references were cleared, so
            // the teardown can run from such a call too.
            if (mRegisteredStageObjects.isEmpty()) {
                if (!mIsAudioModeManagementEnabled) {
                    Logging.i("StageAudioManager: Audio mode management is disabled, not restoring audio mode to MODE_NORMAL");
                } else if (mUsage == Usage.VOICE_COMMUNICATION) {
                    Logging.i("StageAudioManager: Setting audio mode: MODE_NORMAL");
                    // Calls the audio manager directly rather than setMode, so no delayed restart
                    // is queued and mCurrentRequestedAudioMode keeps its earlier value.
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }

                synchronized (mEffectsLock) {
                    if (mEffectNativeAEC != null) {
                        mEffectNativeAEC.release();
                        mEffectNativeAEC = null;
                    }

                    if (mEffectNativeNS != null) {
                        mEffectNativeNS.release();
                        mEffectNativeNS = null;
                    }

                    // Resetting the session id and flags means the next first registration chooses
                    // effects again and the next initStageAudio and native session init redo their
                    // work.
                    mEffectsSessionId = 0;
                    mEnableNativeAEC = mEnableNativeNS = false;
                    mInitSessionDone.set(false);
                    mInitAudioDone.set(false);
                }

                deregisterCallbacks();
            }
        }
    }

    /**
     * Callers treat a null result as no effects; a null from queryEffects is not cached, so the
     * query is repeated next time.
     */
    private AudioEffect.Descriptor[] getAvailableEffects() {
        if (mCachedAudioEffects != null) {
            return mCachedAudioEffects;
        }

        mCachedAudioEffects = AudioEffect.queryEffects();

        return mCachedAudioEffects;
    }

    private ArrayList<AudioRouteInfo> lastSentInputAudioRouteInfo = new ArrayList<>();
    private ArrayList<AudioRouteInfo> lastSentOutputAudioRouteInfo = new ArrayList<>();

    /**
     * Returns the singleton instance of the {@link StageAudioManager}.
     * @return the singleton instance.
     */
    public static StageAudioManager getInstance(Context applicationContext) {
        // Only the first call's context is used, reduced to its application context; later calls
        // return the same instance whatever context they pass.
        synchronized (gInstanceLock) {
            if (gInstance == null) {
                gInstance = new StageAudioManager(applicationContext.getApplicationContext());
            }

            return gInstance;
        }
    }

    /**
     * Runs on the main thread through initStageAudio; the flag is set last, so callers that check
     * it see true only after callbacks and routing are in place.
     */
    private void initAudioImpl() {
        if (mInitAudioDone.get()) {
            return;
        }

        registerCallbacks();

        applyAutoSpeakerphone();

        mInitAudioDone.set(true);
    }

    /**
     * Does nothing once the session init has run for the current registration period.
     */
    private void initAudioSession() {
        if (mInitSessionDone.get()) {
            return;
        }

        initAudioSessionImpl();
    }

    // Called from native code.
    @SuppressWarnings("unused")
    private static void initAudioSessionFromNative(Context applicationContext) {
        // Creates the singleton if needed and runs the session init on the calling thread.
        getInstance(applicationContext).initAudioSession();
    }

    private void initAudioSessionImpl() {
        // Read outside mEffectsLock; zero, as when no effect was chosen, skips creation but still
        // marks the session as initialized below.
        final int sessionId = mEffectsSessionId;

        if (sessionId > 0 && !mInitSessionDone.get()) {
            Logging.i("Initializing Native Android effects for session = " + sessionId);

            synchronized (mEffectsLock) {
                // Created only when enabled and not already present, so a repeat call does not
                // create a second effect on the same session.
                if (mEnableNativeAEC && mEffectNativeAEC == null) {
                    try {
                        final AudioEffect effect = AcousticEchoCanceler.create(sessionId);
                        if (effect == null) {
                            Logging.w("Native Android AEC failed to create");
                        } else {
                            AudioEffect.Descriptor descriptor = effect.getDescriptor();
                            Logging.i(String.format(Locale.US, "Native Android AEC effect: %s %s %s",
                                    descriptor.name, descriptor.uuid,
                                    descriptor.implementor));

                            // The effect is kept in the field whether or not enabling succeeded; a
                            // failure to enable is only logged.
                            if (effect.getEnabled()) {
                                Logging.i("Native Android AEC is already enabled");
                            } else if (effect.setEnabled(true) != AudioEffect.SUCCESS) {
                                Logging.w("Native Android AEC could not be enabled");
                            } else {
                                Logging.i("Native Android AEC is successfully enabled");
                            }

                            mEffectNativeAEC = effect;
                        }
                    } catch (Exception e) {
                        Logging.w("Cannot initialize Native Android AEC", e);
                    }
                }

                if (mEnableNativeNS && mEffectNativeNS == null) {
                    try {
                        final AudioEffect effect = NoiseSuppressor.create(sessionId);
                        if (effect == null) {
                            Logging.w("Native Android NS failed to create");
                        } else {
                            AudioEffect.Descriptor descriptor = effect.getDescriptor();
                            Logging.i(String.format(Locale.US, "Native Android NS effect: %s %s %s",
                                    descriptor.name, descriptor.uuid,
                                    descriptor.implementor));

                            if (effect.getEnabled()) {
                                Logging.i("Native Android NS is already enabled");
                            } else if (effect.setEnabled(true) != AudioEffect.SUCCESS) {
                                Logging.w("Native Android NS could not be enabled");
                            } else {
                                Logging.i("Native Android NS is successfully enabled");
                            }

                            mEffectNativeNS = effect;
                        }
                    } catch (Exception e) {
                        Logging.e("Cannot initialize native NS", e);
                    }
                }
            }
        }

        // Set even when no effect was created, so creation is not retried until the next first
        // registration resets the flag.
        mInitSessionDone.set(true);
    }

    /**
     * BLE headset and SCO count as Bluetooth microphones; A2DP is counted as Bluetooth output
     * only.
     */
    private boolean isBluetoothMicrophone(int type) {
        return type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
    }

    private boolean isBluetoothOutput(int type) {
        return type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP;
    }

    /**
     * Decides from the first descriptor of the requested type only: a deny-listed uuid or the
     * listed implementor name gives false, any other implementor gives true, and no descriptor of
     * that type gives false; later descriptors of the same type are never checked.
     */
    private boolean isEffectTypeAvailable(UUID effectType, UUID uuidsToFilter[]) {
        AudioEffect.Descriptor[] effects = getAvailableEffects();
        if (effects == null) {
            return false;
        }
        for (AudioEffect.Descriptor d : effects) {
            if (d.type.equals(effectType)) {
                for (UUID uuid : uuidsToFilter) {
                    if (d.uuid.equals(uuid)) {
                        return false;
                    }
                }

                return !d.implementor.equals("The Android Open Source Project");
            }
        }
        return false;
    }

    private boolean isHeadphoneOutput(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_DEVICE;
    }

    /**
     * External device types whose arrival or removal can change speaker routing; built-in devices
     * are absent, so they never trigger a re-apply.
     */
    private boolean isInterestingDeviceType(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_HEADSET || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET || type == AudioDeviceInfo.TYPE_BLE_SPEAKER;
    }

    private boolean isNativeAECSupported() {
        return isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_AEC, DENY_LIST_SW_AEC);
    }

    private boolean isNativeNSSupported() {
        return isEffectTypeAvailable(AudioEffect.EFFECT_TYPE_NS, DENY_LIST_SW_NS);
    }

    /**
     * Only Stage entries receive route updates, and they are called while mRegisterLock is held.
     */
    private void notifyStageObjsAudioRouteChanged(AudioRouteInfo[] audioRouteInfos) {
        synchronized (mRegisterLock) {
            for (WeakReference<Object> stageObjRef : mRegisteredStageObjects) {
                Object stageObj = stageObjRef.get();
                if (stageObj instanceof Stage) {
                    ((Stage) stageObj).audioRouteChanged(audioRouteInfos);
                }
            }
        }
    }

    private void onAudioDevicesAddedImpl(AudioDeviceInfo[] addedDevices) {
        Logging.d("StageAudioManager: onAudioDevicesAddedImpl");

        if (!mCallbacksRegistered) {
            return;
        }

        // The Bluetooth mic count is kept only outside VOICE_COMMUNICATION usage, the only case in
        // which the publish-mic methods use it.
        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (AudioDeviceInfo deviceInfo : addedDevices) {
                if (isBluetoothMicrophone(deviceInfo.getType())) {
                    // Increase the bluetooth microphone count
                    mBluetoothMicrophoneCount++;
                }
            }
        }

        boolean needsToApply = false;
        for (AudioDeviceInfo deviceInfo : addedDevices) {
            int id = deviceInfo.getId();
            int type = deviceInfo.getType();
            // get returns -1 for unknown ids, so a new interesting device applies routing; for
            // example an unseen id with type WIRED_HEADSET gives -1 unequal to the type and sets
            // needsToApply.
            if (knownDevices.get(id, -1) != type && isInterestingDeviceType(type)) {
                needsToApply = true;
            }
        }

        if (needsToApply) {
            applyAutoSpeakerphone();
        }
    }

    private void onAudioDevicesRemovedImpl(AudioDeviceInfo[] removedDevices) {
        Logging.d("StageAudioManager: onAudioDevicesRemovedImpl");

        if (!mCallbacksRegistered) {
            return;
        }

        if (mUsage != Usage.VOICE_COMMUNICATION) {
            for (var deviceInfo : removedDevices) {
                if (isBluetoothMicrophone(deviceInfo.getType())) {
                    // Decrease the bluetooth microphone count
                    mBluetoothMicrophoneCount--;
                }
            }
        }

        boolean needsToApply = false;
        for (AudioDeviceInfo deviceInfo : removedDevices) {
            int id = deviceInfo.getId();
            int type = deviceInfo.getType();
            // Re-applies only when the removed id was known, of any type, and the removed device's
            // type is an interesting one.
            if (knownDevices.get(id, -1) != -1 && isInterestingDeviceType(type)) {
                needsToApply = true;
            }
        }

        if (needsToApply) {
            applyAutoSpeakerphone();
        }
    }

    /**
     * mDeviceCallback is always set by the constructor; the flag makes repeat calls return early
     * so each callback is registered once.
     */
    private void registerCallbacks() {
        if (mDeviceCallback == null) {
            return;
        }

        final int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        if (mCallbacksRegistered) {
            return;
        }

        mCallbacksRegistered = true;

        // Device, recording and playback callbacks are delivered on the main looper, while the API
        // S listeners use the main executor.
        mAudioManager.registerAudioDeviceCallback(mDeviceCallback, mMainHandler);

        if (mRecordingCallback != null) {
            mAudioManager.registerAudioRecordingCallback(mRecordingCallback, mMainHandler);
        }

        if (mPlaybackCallback != null) {
            mAudioManager.registerAudioPlaybackCallback(mPlaybackCallback, mMainHandler);
        }

        if (mModeListener != null && mCommunicationDeviceListener != null && currentApiVersion >= android.os.Build.VERSION_CODES.S) {
            mAudioManager.addOnModeChangedListener(mContext.getMainExecutor(), mModeListener);
            mAudioManager.addOnCommunicationDeviceChangedListener(mContext.getMainExecutor(), mCommunicationDeviceListener);
        }
    }

    /**
     * Adds obj once, pruning cleared references first; the registration that leaves exactly one
     * entry sets up the effects session for the new registration period.
     */
    private void registerStageObjectImpl(Object obj) {
        Logging.i("StageAudioManager: registering: " + obj);
        synchronized (mRegisterLock) {
            boolean found = false;
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                Object stageObj = iter.next().get();
                if (stageObj == null) {
                    iter.remove();
                } else if (stageObj == obj) {
                    found = true;
                }
            }

            // A repeat registration of the same object changes nothing, including the effects
            // choice.
            if (found) {
                return;
            }

            mRegisteredStageObjects.add(new WeakReference<>(obj));

            // Pruning runs before the add, so size 1 here means no other registered object is
            // still reachable.
            if (mRegisteredStageObjects.size() == 1) {
                mInitSessionDone.set(false);
                synchronized (mEffectsLock) {
                    // Native effects are considered only for the VOICE_COMMUNICATION source; with
                    // any other source both stay off and the session id is 0.
                    if (mSource == Source.VOICE_COMMUNICATION) {
                        mEnableNativeAEC = isNativeAECSupported();
                        mEnableNativeNS = isNativeNSSupported();
                    } else {
                        mEnableNativeAEC = false;
                        mEnableNativeNS = false;
                    }

                    if (mEnableNativeAEC || mEnableNativeNS) {
                        // A fresh session id is generated only when at least one effect will be
                        // used, and setSessionIdImpl passes it with both flags to native code.
                        mEffectsSessionId = mAudioManager.generateAudioSessionId();
                    } else {
                        mEffectsSessionId = 0;
                    }

                    Logging.i(String.format(Locale.US, "Using Native Android AEC: %s, Native Android NS: %s, session id = %d", mEnableNativeAEC, mEnableNativeNS, mEffectsSessionId));

                    setSessionIdImpl(mEffectsSessionId, mEnableNativeAEC, mEnableNativeNS);
                }
            }
        }
    }

    /**
     * Skips a mode equal to the last requested one; otherwise requests the mode, records it and
     * restarts the 2000 ms restart timer.
     */
    private void setMode(int mode) {
        if (mode == mCurrentRequestedAudioMode) {
            Logging.i("StageAudioManager: already requested mode=" + mode);
            return;
        }

        Logging.i("StageAudioManager: calling setMode=" + mode);

        mAudioManager.setMode(mode);
        mCurrentRequestedAudioMode = mode;

        // Replacing the pending run means, for example, MODE_IN_COMMUNICATION at 0 s then
        // MODE_NORMAL at 1 s gives one run near 3 s with enable false.
        mMainHandler.removeCallbacks(mDelayedRestartStream);
        mMainHandler.postDelayed(mDelayedRestartStream, RESTART_STREAM_DELAY_MS);
    }

    private void setParameters() {
        // Sends the three enum codes to native code; for VIDEO_CHAT that is source 2, content type
        // 2 and usage 2.
        setParametersImpl(mSource.value, mContentType.value, mUsage.value);
    }

    private native void setParametersImpl(int source, int contentType, int usage);

    private native void setSessionIdImpl(int sessionId, boolean enableNativeAEC, boolean enableNativeNS);

    /**
     * Walks the list under mRegisterLock; it runs on the main thread from the delayed task and
     * the SCO callbacks.
     */
    private void shouldUseVoiceCommunicationForAudioPlayback(boolean enable) {
        synchronized (mRegisterLock) {
            for (WeakReference<Object> stageObjRef : mRegisteredStageObjects) {
                Object stageObj = stageObjRef.get();
                if (stageObj instanceof Stage) {
                    Logging.i("Stage: setVoiceCommunication=" + enable);
                    ((Stage) stageObj).setVoiceCommunication(enable);
                }
            }
        }
    }

    /**
     * Prunes cleared references, then throws with every live object's toString listed; when none
     * remain it returns and the caller may proceed.
     */
    private void throwIfRegisteredStageObjects(String msg) throws IllegalStateException {
        synchronized (mRegisterLock) {
            ArrayList<Object> stageObjs = new ArrayList<>();
            Iterator<WeakReference<Object>> iter = mRegisteredStageObjects.iterator();
            while (iter.hasNext()) {
                Object stageObj = iter.next().get();
                if (stageObj == null) {
                    iter.remove();
                } else {
                    stageObjs.add(stageObj);
                }
            }

            if (!stageObjs.isEmpty()) {
                StringBuilder builder = new StringBuilder();
                builder.append("StageAudioManager: ");
                builder.append(msg);
                builder.append(": [");
                for (int i = 0; i < stageObjs.size(); i++) {
                    if (i != 0) {
                        builder.append(", ");
                    }
                    builder.append(stageObjs.get(i));
                }
                builder.append("]");

                throw new IllegalStateException(builder.toString());
            }
        }
    }

    void deregisterPublishAudioStream(@NonNull Device.Descriptor descriptor) {
        // Both early returns happen before removal, so with management off or VOICE_COMMUNICATION
        // usage the map is left unchanged.
        if (!mIsAudioModeManagementEnabled) {
            Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
            return;
        }

        if (mUsage == Usage.VOICE_COMMUNICATION) {
            // don't change anything if VOICE_COMMUNICATION is explicitly set
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
            return;
        }

        mRegisteredPublishAudioStreams.remove(descriptor.urn);
        // When the last tracked mic goes, the mode returns to MODE_NORMAL and the SCO callback is
        // deregistered.
        if (mRegisteredPublishAudioStreams.isEmpty()) {
            Logging.i("StageAudioManager: Setting MODE_NORMAL because not publishing audio");
            setMode(AudioManager.MODE_NORMAL);
            Bluetooth.deregisterBluetoothScoConnectedCallback();
            return;
        }

        // Go back to MODE_NORMAL if all mics are not bluetooth and not default
        boolean shouldModeNormal = true;
        // For example a remaining default mic with a Bluetooth mic count of 0 allows MODE_NORMAL,
        // while any remaining Bluetooth mic keeps the current mode.
        for (var stream : mRegisteredPublishAudioStreams.values()) {
            if (stream.position == Device.Descriptor.Position.BLUETOOTH) {
                shouldModeNormal = false;  // still has bluetooth audio
            }

            if (stream.isDefault && mBluetoothMicrophoneCount > 0) {
                shouldModeNormal = false;  // default still exists and bluetooth mics exist
            }
        }

        if (!shouldModeNormal) {
            Logging.i("StageAudioManager: Shouldn't move to MODE_NORMAL");
        } else {
            Logging.i("StageAudioManager: Setting MODE_NORMAL");
            setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Gets the content type set for the audio stream.
     * @return the content type.
     */
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * Gets the source type set for the stream.
     * @return the source type.
     */
    public Source getSource() {
        return mSource;
    }

    /**
     * Gets the usage type set for the stream.
     * @return the usage type.
     */
    public Usage getUsage() {
        return mUsage;
    }

    /**
     * Internal API - Do not call.
     */
    void initStageAudio(Stage stage) {
        // Blocks the caller until the main looper has run initAudioImpl; an interrupt while
        // waiting is caught and ignored, and the method returns without waiting further.
        if (mInitAudioDone.get()) {
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);

        mMainHandler.post(() -> {
            initAudioImpl();
            latch.countDown();
        });

        try {
            latch.await();
        } catch (InterruptedException e) { }
    }

    /**
     * Internal API - Do not call.
     */
    void onJoinStarted(Stage stage) {
        if (!mIsAudioModeManagementEnabled) {
            Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
            return;
        }

        // Sets the mode directly, so no delayed restart is queued, but records it so a later
        // setMode(MODE_IN_COMMUNICATION) is skipped as a repeat.
        if (mUsage == Usage.VOICE_COMMUNICATION) {
            // only if usage is VOICE_COMMUNICATION.
            Logging.d("StageAudioManager: Setting MODE_IN_COMMUNICATION");
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mCurrentRequestedAudioMode = AudioManager.MODE_IN_COMMUNICATION;
        }
    }


    /**
     * Internal API - Do not call.
     */
    void registerPublishAudioDevice(@NonNull Device.Descriptor descriptor) {
        // Filters in order: management off, VOICE_COMMUNICATION usage, video device types,
        // non-microphones, then mics that are neither Bluetooth nor default.
        if (!mIsAudioModeManagementEnabled) {
            Logging.i("StageAudioManager: Audio mode management is disabled, not touching audio mode");
            return;
        }

        if (mUsage == Usage.VOICE_COMMUNICATION) {
            // don't change anything if VOICE_COMMUNICATION is explicitly set
            Logging.i("StageAudioManager: Not changing mode because usage is VOICE_COMMUNICATION");
            return;
        }

        // Has some video streams, ignore them.
        if (descriptor.type == Device.Descriptor.DeviceType.CAMERA
                || descriptor.type == Device.Descriptor.DeviceType.USER_IMAGE
                || descriptor.type == Device.Descriptor.DeviceType.SCREEN)
        {
            Logging.i("StageAudioManager: Not changing mode for video device: " + descriptor.urn);
            return;
        }

        // Registered for every non-video device before the microphone check, so SCO connect and
        // disconnect can change the mode even when this descriptor is not tracked.
        Bluetooth.registerBluetoothScoConnectedCallback(mBluetoothScoCallback);

        if (descriptor.type != Device.Descriptor.DeviceType.MICROPHONE) {
            Logging.i("StageAudioManager: Not changing mode because not attaching mic");
            return;
        }

        if (descriptor.position != Device.Descriptor.Position.BLUETOOTH && !descriptor.isDefault) {
            // we only care if this device is either bluetooth or default
            Logging.i("StageAudioManager: Not changing mode because no bluetooth or default mic");
            return;
        }

        // The mic is tracked before the Bluetooth check, so a default mic with no Bluetooth mic is
        // remembered but leaves the mode alone; for example a count of 1 would switch to
        // MODE_IN_COMMUNICATION.
        mRegisteredPublishAudioStreams.putIfAbsent(descriptor.urn, descriptor);
        if (descriptor.isDefault && mBluetoothMicrophoneCount < 1) {
            Logging.i("StageAudioManager: Not changing mode because default but no bluetooth mics");
            return;
        }

        Logging.i("StageAudioManager: Setting MODE_IN_COMMUNICATION");
        setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    /**
     * Set whether the SDK should manage the audio mode.
     *
     * Will throw if an existing instance of either {@link DeviceDiscovery} or
     * {@link Stage} is already active and unreleased.
     *
     * @throws IllegalStateException if there is a {@link Stage} or {@link DeviceDiscovery} active.
     */
    public void setAudioModeManagementEnabled(boolean enabled) {
        // The check runs first, so on a throw the flag keeps its previous value.
        throwIfRegisteredStageObjects("Cannot change audio mode management enabled state while there are unreleased instances of Stage or DeviceDiscovery");

        Logging.d(String.format(Locale.US, "StageAudioManager: setAudioModeManagementEnabled(%b)", enabled));
        mIsAudioModeManagementEnabled = enabled;
    }

    /**
     * Set a custom audio configuration. Will throw if an existing instance
     * of either {@link DeviceDiscovery} or {@link Stage} is still active
     * and not released.
     *
     * @param source the new singular source.
     * @param contentType the new content type for all sources.
     * @param newUsage the new content usage for all sources.
     * @throws IllegalStateException if there is a {@link Stage} or {@link DeviceDiscovery} active.
     */
    public void setConfiguration(@NonNull Source source, @NonNull ContentType contentType, @NonNull Usage newUsage) throws IllegalStateException {
        // The check runs first; on success the new values are stored and then sent to native code.
        throwIfRegisteredStageObjects("Cannot change configuration while there are unreleased instances of Stage or DeviceDiscovery");

        Logging.d(String.format(Locale.US, "StageAudioManager: setConfiguration(source=%s, contentType=%s, usage=%s)", source, contentType, newUsage));
        mSource = source;
        mContentType = contentType;
        mUsage = newUsage;

        setParameters();
    }

    /**
     * Set a preset audio configuration. Will throw if an existing instance
     * of either {@link DeviceDiscovery} or {@link Stage} is still active
     * and not released.
     *
     * See the description of {@link UseCasePreset} for more information.
     *
     * @param preset the preset to set the audio configuration to.
     * @throws IllegalStateException if there is a {@link Stage} or {@link DeviceDiscovery} active.
     */
    public void setPreset(@NonNull UseCasePreset preset) throws IllegalStateException {
        // Same check and order as setConfiguration, using the three values stored in the preset.
        throwIfRegisteredStageObjects("Cannot change preset while there are unreleased instances of Stage or DeviceDiscovery");

        Logging.d(String.format(Locale.US, "StageAudioManager: setPreset(%s)", preset));
        mSource = preset.source;
        mContentType = preset.contentType;
        mUsage = preset.usage;

        setParameters();
    }

    /**
     * The DeviceDiscovery and Stage overloads share one list; DeviceDiscovery entries keep the
     * session alive but receive no route or voice-communication calls.
     */
    void deregisterStageObject(DeviceDiscovery discovery) {
        deregisterStageObjectImpl(discovery);
    }

    void registerStageObject(DeviceDiscovery discovery) {
        registerStageObjectImpl(discovery);
    }

    void deregisterStageObject(Stage stage) {
        deregisterStageObjectImpl(stage);
    }

    void registerStageObject(Stage stage) {
        registerStageObjectImpl(stage);
    }
}
