// Stand-in for the IVS native core (see NativeCore): a session is ready while its native object lives.
package standin.ivs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.amazonaws.ivs.broadcast.Session")
public class ShadowSession {
    @Implementation
    protected boolean isReady(long handle) {
        return NativeCore.get(handle, Object.class) != null;
    }
}
