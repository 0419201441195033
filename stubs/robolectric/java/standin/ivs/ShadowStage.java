// Stand-in for the IVS native core (see NativeCore): the natives of Stage, on the stage's StageNative.
package standin.ivs;

import android.content.Context;

import com.amazonaws.ivs.broadcast.Stage;
import com.amazonaws.ivs.broadcast.StageConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Stage.class)
public class ShadowStage {
    @RealObject
    private Stage realStage;

    @Implementation
    protected long instantiate(Context context, String appName, StageConfiguration stageConfig, String logLevel) {
        StageNative stage = new StageNative(realStage, context);
        stage.handle = NativeCore.newHandle(stage);
        return stage.handle;
    }

    @Implementation
    protected void joinImpl(long handle, String token) {
        // Joining contacts no service in this stub: stages with the same token meet in one
        // in-process shared stage, unlike the IVS SDK, which connects to the IVS real-time stage
        // service.
        StageNative.with(handle, stage -> stage.join(token));
    }

    @Implementation
    protected void leaveImpl(long handle) {
        StageNative.with(handle, StageNative::leave);
    }

    @Implementation
    protected boolean publishImpl(long handle) {
        StageNative stage = StageNative.of(handle);
        return stage != null && stage.publish();
    }

    @Implementation
    protected void unpublishImpl(long handle) {
        StageNative.with(handle, StageNative::unpublish);
    }

    @Implementation
    protected boolean subscribeImpl(long handle, String participantId) {
        StageNative stage = StageNative.of(handle);
        return stage != null && stage.subscribe(participantId);
    }

    @Implementation
    protected void pauseVideoImpl(long handle, String participantId) {
        StageNative.with(handle, stage -> stage.pauseVideo(participantId, true));
    }

    @Implementation
    protected void resumeVideoImpl(long handle, String participantId) {
        StageNative.with(handle, stage -> stage.pauseVideo(participantId, false));
    }

    @Implementation
    protected void selectLayerImpl(long handle, String participantId, String rid) {
        StageNative.with(handle, stage -> stage.selectLayer(participantId, rid));
    }

    @Implementation
    protected void onSourceMediaChangedImpl(long handle, boolean hasAudio, boolean hasVideo) {
        StageNative.with(handle, stage -> stage.mediaChanged(hasAudio, hasVideo));
    }
}
