// Stand-in for the IVS native core (see NativeCore): a remote participant's audio device reports the levels of what it receives when it has a stats callback.
package standin.ivs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazonaws.ivs.broadcast.ParticipantAudioSource")
public class ShadowParticipantAudioSource {
    @Implementation
    protected void setStatsCallbackHint(long handle, boolean hasCallback) {
        ShadowAudioSource.AudioInput input = NativeCore.get(handle, ShadowAudioSource.AudioInput.class);
        if (input != null) {
            input.statsWanted = hasCallback;
        }
    }
}
