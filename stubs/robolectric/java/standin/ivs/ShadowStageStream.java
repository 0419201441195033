// Stand-in for the IVS native core (see NativeCore): stats requests of a stream go to the stage it belongs to.
package standin.ivs;

import com.amazonaws.ivs.broadcast.StageStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StageStream.class)
public class ShadowStageStream {
    @Implementation
    protected void getVideoQualityStatsImpl(long handle, String participantId) {
        StageNative.with(handle, stage -> stage.qualityStats(participantId, false));
    }

    @Implementation
    protected void getAudioQualityStatsImpl(long handle, String participantId) {
        StageNative.with(handle, stage -> stage.qualityStats(participantId, true));
    }

    @Implementation
    protected void getVideoRTCStatsImpl(long handle, String participantId) {
        StageNative.with(handle, stage -> stage.rtcStats(participantId, false));
    }

    @Implementation
    protected void getAudioRTCStatsImpl(long handle, String participantId) {
        StageNative.with(handle, stage -> stage.rtcStats(participantId, true));
    }
}
