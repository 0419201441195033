package com.amazonaws.ivs.broadcast;

/**
 * A message carried with a frame, as native code hands it over.
 */
public class ImageFrameMessage {
}
