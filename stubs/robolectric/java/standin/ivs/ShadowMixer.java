// Stand-in for the IVS native core (see NativeCore): binding a device to a stage's mixer, which is how its audio input is published.
package standin.ivs;

import com.amazonaws.ivs.broadcast.Mixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Mixer.class)
public class ShadowMixer {
    @Implementation
    protected boolean bind(long session, String deviceTag, String deviceUrn, int deviceTypeOrdinal, String slotName) {
        StageNative stage = StageNative.of(session);
        if (stage != null) {
            stage.bind(deviceTag);
        }
        return stage != null;
    }
}
