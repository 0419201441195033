// Stand-in for the IVS native core (see NativeCore): a remote stream's simulcast layers, as its stage sees the publisher's, and whether its stage adapts the layer.
package standin.ivs;

import com.amazonaws.ivs.broadcast.RemoteStageStream;
import com.amazonaws.ivs.broadcast.RemoteStageStream.Layer;
import com.amazonaws.ivs.broadcast.RemoteStageStream.LayerConstraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteStageStream.class)
public class ShadowRemoteStageStream extends ShadowStageStream {
    private static final Comparator<Layer> BY_BITRATE = Comparator.comparingInt(layer -> layer.bitrate);

    @Implementation
    protected Layer[] getLayersImpl(long handle, String participantId) {
        StageNative stage = StageNative.of(handle);
        return stage == null ? new Layer[0] : stage.layers(participantId);
    }

    /** The layers within the constraints; a maximum of 0 sets no limit. */
    @Implementation
    protected Layer[] getLayersWithConstraintsImpl(long handle, String participantId, LayerConstraints c) {
        List<Layer> result = new ArrayList<>();
        for (Layer l : getLayersImpl(handle, participantId)) {
            if (within(l.width, c.getMinWidth(), c.getMaxWidth()) && within(l.height, c.getMinHeight(), c.getMaxHeight())
                    && within(l.framesPerSecond, c.getMinFramerate(), c.getMaxFramerate())
                    && within(l.bitrate, c.getMinBitrate(), c.getMaxBitrate())) {
                result.add(l);
            }
        }
        return result.toArray(new Layer[0]);
    }

    @Implementation
    protected Layer getSelectedLayerImpl(long handle, String participantId) {
        StageNative stage = StageNative.of(handle);
        return stage == null ? null : stage.selectedLayer(participantId);
    }

    @Implementation
    protected Layer getHighestQualityLayerImpl(long handle, String participantId) {
        return Arrays.stream(getLayersImpl(handle, participantId)).max(BY_BITRATE).orElse(null);
    }

    @Implementation
    protected Layer getLowestQualityLayerImpl(long handle, String participantId) {
        return Arrays.stream(getLayersImpl(handle, participantId)).min(BY_BITRATE).orElse(null);
    }

    @Implementation
    protected boolean isAdaptingImpl(long handle, String participantId) {
        StageNative stage = StageNative.of(handle);
        return stage != null && stage.isAdapting(participantId);
    }

    private static boolean within(int value, int min, int max) {
        return value >= min && (max == 0 || value <= max);
    }
}
