package com.amazonaws.ivs.broadcast;

/**
 * A {@link StageRenderer} that also receives the stage's analytics events.
 */
public interface AnalyticsStageRenderer extends StageRenderer {
    /**
     * The event body arrives as JSON text, named by eventName.
     */
    void onAnalyticsEvent(String eventName, String eventJson);
}
