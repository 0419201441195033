// Stand-in for the IVS native core (see NativeCore): releasing a custom image source frees its image input.
package standin.ivs;

import com.amazonaws.ivs.broadcast.CustomImageSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomImageSource.class)
public class ShadowCustomImageSource extends ShadowSurfaceSource {
    @Implementation
    protected void releaseImpl(long handle) {
        NativeCore.free(handle);
    }
}
