// Stand-in for the IVS native core (see NativeCore): releasing a Stage's session ends its participant and frees the stage.
package standin.ivs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazonaws.ivs.broadcast.Stage$SessionWrapper")
public class ShadowSessionWrapper extends ShadowSession {
    @Implementation
    protected void releaseImpl(long handle) {
        StageNative.with(handle, StageNative::leave);
        NativeCore.free(handle);
    }
}
