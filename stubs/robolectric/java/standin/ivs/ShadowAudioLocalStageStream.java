// Stand-in for the IVS native core (see NativeCore): muting a published audio stream reaches its stage.
package standin.ivs;

import com.amazonaws.ivs.broadcast.AudioLocalStageStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioLocalStageStream.class)
public class ShadowAudioLocalStageStream extends ShadowLocalStageStream {
    @Implementation
    protected void muteLocalAudioImpl(long handle) {
        StageNative.with(handle, stage -> stage.setMuted(true, true));
    }

    @Implementation
    protected void unmuteLocalAudioImpl(long handle) {
        StageNative.with(handle, stage -> stage.setMuted(true, false));
    }
}
