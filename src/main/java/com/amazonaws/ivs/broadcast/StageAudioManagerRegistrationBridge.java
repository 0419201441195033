package com.amazonaws.ivs.broadcast;

import android.content.Context;

/**
 * Registers a {@link DeviceDiscovery} with the {@link StageAudioManager}, so audio settings stay
 * fixed while it is alive.
 */
class StageAudioManagerRegistrationBridge {
    static void registerStageObject(Context context, DeviceDiscovery discovery) {
        StageAudioManager.getInstance(context).registerStageObject(discovery);
    }

    /**
     * Call this once the discovery is done, so its registration with the audio manager does not
     * outlive it.
     */
    static void deregisterStageObject(Context context, DeviceDiscovery discovery) {
        StageAudioManager.getInstance(context).deregisterStageObject(discovery);
    }
}
