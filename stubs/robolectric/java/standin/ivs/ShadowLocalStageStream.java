// Stand-in for the IVS native core (see NativeCore): a published stream's video configuration reaches its stage.
package standin.ivs;

import com.amazonaws.ivs.broadcast.LocalStageStream;
import com.amazonaws.ivs.broadcast.StageVideoConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalStageStream.class)
public class ShadowLocalStageStream extends ShadowStageStream {
    @Implementation
    protected void setVideoConfigurationImpl(long handle, StageVideoConfiguration configuration) {
        StageNative.with(handle, stage -> stage.videoConfiguration(configuration));
    }
}
