package com.amazonaws.ivs.broadcast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Turns the messages native code hands over with a frame into the list an {@link ImageDeviceFrame} holds.
 */
class ImageFrameMessageConverter {
    static List<ImageFrameMessage> convert(ImageFrameMessage[] messages) {
        if (messages == null) {
            // A null array becomes an empty list rather than null.
            return Collections.emptyList();
        }
        // A read-only view backed by the array, not a copy; later writes to the array still show.
        return Collections.unmodifiableList(Arrays.asList(messages));
    }
}
