// Stand-in for the IVS native core (see NativeCore): releasing a custom audio source frees its audio input.
package standin.ivs;

import com.amazonaws.ivs.broadcast.CustomAudioSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomAudioSource.class)
public class ShadowCustomAudioSource extends ShadowAudioSource {
    @Implementation
    protected void releaseImpl(long handle) {
        NativeCore.free(handle);
    }
}
