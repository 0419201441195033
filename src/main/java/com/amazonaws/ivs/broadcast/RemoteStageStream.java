/*
 * Exposes a remote participant's stream layers by passing the stream's native handle and the
 * participant id to native methods, and relays layer and adaptation events to a registered
 * listener. Every public query first checks participantInfo and returns null, false or an empty
 * list when it is absent. The package-private changeAdaption, changeLayers and selectLayer pass
 * events on to whatever listener is current. setListener stores the listener, tells the native
 * side about it, and also registers it with the base class.
 */
package com.amazonaws.ivs.broadcast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class RemoteStageStream extends StageStream {
    /**
     * Only the most recent listener is kept; setting a new one replaces the old, and null stops
     * event forwarding.
     */
    private Listener listener;
    /**
     * Kept here as well as in the base class because every participant-id lookup below reads this
     * field.
     */
    private ParticipantInfo participantInfo;

    RemoteStageStream(Device device, ParticipantInfo participantInfo, StageStream.Type type) {
        super(device, participantInfo, type);
        this.participantInfo = participantInfo;
    }

    void changeAdaption(boolean adapting) {
        // Reads the field once into a local, so the null check and the call use the same object
        // even if setListener changes the field in between.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onAdaptionChanged(adapting);
        }
    }

    void changeLayers(List<Layer> layers) {
        // Same single read of the field as in changeAdaption.
        Listener listener = this.listener;
        if (listener != null) {
            listener.onLayersChanged(layers);
        }
    }

    /**
     * Returns the first element of the constrained list, or fallback when that list is empty;
     * without participant info it returns null, not fallback. Example: if the constraints match
     * layers [A, B], A is returned; if none match, fallback is.
     */
    public Layer getFirstLayerWithConstraintsOr(LayerConstraints constraints, Layer fallback) {
        if (participantInfo == null) { return null; }
        List<Layer> layers = getLayersWithConstraints(constraints);
        return (!layers.isEmpty()) ? layers.get(0) : fallback;
    }

    public Layer getHighestQualityLayer() {
        if (participantInfo == null) { return null; }
        return getHighestQualityLayerImpl(getHandle(), participantInfo.participantId);
    }

    /**
     * Wraps the native array as a read-only list; when participant info is missing it returns a
     * new, empty, modifiable ArrayList instead.
     */
    public List<Layer> getLayers() {
        if (participantInfo == null) { return new ArrayList<>(); }
        return Collections.unmodifiableList(Arrays.asList(getLayersImpl(getHandle(), participantInfo.participantId)));
    }

    /**
     * Unlike getLayers, returns null rather than an empty list when participant info is missing,
     * so callers must check for null; getFirstLayerWithConstraintsOr runs its own check first and
     * never sees that null.
     */
    public List<Layer> getLayersWithConstraints(LayerConstraints constraints) {
        if (participantInfo == null) { return null; }
        return Collections.unmodifiableList(Arrays.asList(getLayersWithConstraintsImpl(getHandle(), participantInfo.participantId, constraints)));
    }

    public Layer getLowestQualityLayer() {
        if (participantInfo == null) { return null; }
        return getLowestQualityLayerImpl(getHandle(), participantInfo.participantId);
    }

    public Layer getSelectedLayer() {
        if (participantInfo == null) { return null; }
        return getSelectedLayerImpl(getHandle(), participantInfo.participantId);
    }

    public boolean isAdapting() {
        if (participantInfo == null) { return false; }
        return isAdaptingImpl(getHandle(), participantInfo.participantId);
    }

    void selectLayer(Layer layer, LayerSelectedReason reason) {
        Listener listener = this.listener;
        if (listener != null) {
            listener.onLayerSelected(layer, reason);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        // The native side is told about a listener only when one is set and the participant is
        // known; clearing with null skips that call.
        if (listener != null && participantInfo != null) {
            onLayerChangeListenerAddedImpl(getHandle(), participantInfo.participantId);
        }
        // The cast selects the base-class setListener overload; without it this call would resolve
        // to this method and recurse without end.
        setListener((StageStream.Listener) listener);
    }

    //region JNI
    private native Layer getHighestQualityLayerImpl(long handle, String participantId);
    /**
     * Each native call takes the handle from getHandle() plus the participant id, so results refer
     * to this participant on this stream.
     */
    private native Layer[] getLayersImpl(long handle, String participantId);
    private native Layer[] getLayersWithConstraintsImpl(long handle, String participantId, LayerConstraints constraints);
    private native Layer getLowestQualityLayerImpl(long handle, String participantId);
    private native Layer getSelectedLayerImpl(long handle, String participantId);
    private native boolean isAdaptingImpl(long handle, String participantId);
    /**
     * Called from setListener only when a non-null listener is set and participant info is
     * present.
     */
    private native void onLayerChangeListenerAddedImpl(long handle, String participantId);
    //endregion

    //region Listener
    public interface Listener extends StageStream.Listener {
        /**
         * Receives the flag passed to changeAdaption; onLayerSelected and onLayersChanged likewise
         * receive the arguments of selectLayer and changeLayers.
         */
        void onAdaptionChanged(boolean enabled);
        void onLayerSelected(Layer layer, LayerSelectedReason reason);
        void onLayersChanged(List<Layer> layers);
    }
    //endregion

    //region Nested Classes
    public enum LayerSelectedReason {
        UNAVAILABLE(0),
        SELECTED(1),
        ;
        /**
         * Integer code stored with each constant: 0 for UNAVAILABLE, 1 for SELECTED; it is
         * separate from ordinal(), though here the two coincide.
         */
        final int value;

        LayerSelectedReason(int value) {
            this.value = value;
        }
    }

    /**
     * Immutable description of one layer; the constructor is package-private, so code outside this
     * package can receive layers but cannot build them.
     */
    public static class Layer {
        public final String label;

        public final int bitrate;

        public final int width;

        public final int height;

        public final int framesPerSecond;

        /**
         * Fixed at construction, so a later change of selection does not update an existing Layer;
         * query again to see the new state.
         */
        public final boolean selected;

        Layer(String label, int bitrate, int width, int height, int framesPerSecond, boolean selected) {
            this.label = label;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.framesPerSecond = framesPerSecond;
            this.selected = selected;
        }
    }

    /**
     * Mutable set of min/max bounds passed to getLayersWithConstraints; each bound starts at 0
     * until set, and the setters do no range checks, so a minimum above its maximum is accepted
     * here.
     */
    public static class LayerConstraints {
        private int minWidth;
        private int maxWidth;
        private int minHeight;
        private int maxHeight;
        private int minFramerate;
        private int maxFramerate;
        private int minBitrate;
        private int maxBitrate;

        public int getMinWidth() { return minWidth; }
        public int getMaxWidth() { return maxWidth; }
        public int getMinHeight() { return minHeight; }
        public int getMaxHeight() { return maxHeight; }
        public int getMinFramerate() { return minFramerate; }
        public int getMaxFramerate() { return maxFramerate; }
        public int getMinBitrate() { return minBitrate; }
        public int getMaxBitrate() { return maxBitrate; }

        public void setMinWidth(int minWidth) { this.minWidth = minWidth; }
        public void setMaxWidth(int maxWidth) { this.maxWidth = maxWidth; }
        public void setMinHeight(int minHeight) { this.minHeight = minHeight; }
        public void setMaxHeight(int maxHeight) { this.maxHeight = maxHeight; }
        public void setMinFramerate(int minFramerate) { this.minFramerate = minFramerate; }
        public void setMaxFramerate(int maxFramerate) { this.maxFramerate = maxFramerate; }
        public void setMinBitrate(int minBitrate) { this.minBitrate = minBitrate; }
        public void setMaxBitrate(int maxBitrate) { this.maxBitrate = maxBitrate; }
    }
    //endregion
}
