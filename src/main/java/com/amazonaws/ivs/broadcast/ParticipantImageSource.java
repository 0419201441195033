/*
 * Surface source representing a stage participant's video, whose descriptor is built from the
 * stage and participant id rather than from hardware. createParticipantDescriptor fills a
 * descriptor for either the audio or the video of a participant, and getDescriptor and
 * getParticipantId read back from it.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.os.Handler;

/**
 * @hide
 */
class ParticipantImageSource extends SurfaceSource {
    private final Device.Descriptor deviceDescriptor;
    private Handler handler;

    private ParticipantImageSource(Device.Descriptor deviceDescriptor,
                           Context context,
                           Handler handler,
                           String tag,
                           long handle) {
        super(context, null, null, handler, tag, handle, false);
        this.deviceDescriptor = deviceDescriptor;
        this.handler = handler;
    }

    static Device.Descriptor createParticipantDescriptor(String stage, String participantId, boolean isAudio){
        Device.Descriptor descriptor = new Device.Descriptor();
        descriptor.deviceId = participantId;
        // For stage s, participant p1 and video, the urn is webrtc_source:p1:video and the
        // friendly name is Participant p1 (Video).
        descriptor.urn = "webrtc_source:" + participantId + ":" + (isAudio ? "audio" : "video");
        descriptor.stageArn = stage;
        // Audio maps to PCM and USER_AUDIO, video to IMAGE and USER_IMAGE.
        descriptor.streams = new Device.Descriptor.StreamType[]{ isAudio ?  Device.Descriptor.StreamType.PCM : Device.Descriptor.StreamType.IMAGE};
        descriptor.position = Device.Descriptor.Position.UNKNOWN;
        descriptor.friendlyName = String.format("Participant %s (%s)", participantId, isAudio ? "Audio" : "Video");
        descriptor.type =  isAudio ? Device.Descriptor.DeviceType.USER_AUDIO : Device.Descriptor.DeviceType.USER_IMAGE;
        return descriptor;
    }

    @Override
    public Device.Descriptor getDescriptor() { return deviceDescriptor; }

    public String getParticipantId() {
        return deviceDescriptor.deviceId;
    }
}
