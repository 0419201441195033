// Stand-in for the IVS native core (see NativeCore): stopping a published video stream reaches its stage.
package standin.ivs;

import com.amazonaws.ivs.broadcast.ImageLocalStageStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ImageLocalStageStream.class)
public class ShadowImageLocalStageStream extends ShadowLocalStageStream {
    @Implementation
    protected void stopLocalVideoImpl(long handle) {
        StageNative.with(handle, stage -> stage.setMuted(false, true));
    }

    @Implementation
    protected void startLocalVideoImpl(long handle) {
        StageNative.with(handle, stage -> stage.setMuted(false, false));
    }
}
