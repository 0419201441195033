package com.amazonaws.ivs.broadcast;

/**
 * A video codec, by name (for example H264 or H265).
 */
public class VideoCodec {
    /**
     * Stored as given, with no check that it names a known codec.
     */
    public final String name;

    public VideoCodec(String name) {
        this.name = name;
    }
}
